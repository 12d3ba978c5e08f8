/*
 * A comment record that can be written to and rebuilt from an Android Parcel, plus a comparator
 * that sorts comments newest first. The private Parcel constructor reads the fields in the same
 * order that writeToParcel writes them. CREATOR gives the framework access to that constructor.
 */
package io.utk.ui.features.comments

import android.os.Parcel
import android.os.Parcelable

import io.utk.content.model.Content
import io.utk.util.Helper

import java.util.Comparator

data class Comment(private val content: Content?, val id: Long, val authorUid: Long, private val authorRank: Int, val authorName: String,
              val authorAvatar: String, val comment: String, private val parent: Long, private val depth: Int,
              private val points: Int, val timePosted: Long, private val timeModified: Long) : Parcelable {

  companion object {

    @JvmField final val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {

      override fun createFromParcel(parcel: Parcel): Comment? {
        return Comment(parcel)
      }

      override fun newArray(size: Int): Array<Comment?> {
        return arrayOfNulls(size)
      }
    }
  }

  /**
   * Reads must keep the same order and types as writeToParcel, because adding or reordering a
   * field on one side only shifts every later value. The content may come back null, since it was
   * written as a nullable Serializable.
   */
  private constructor(parcel: Parcel) : this(
          parcel.readSerializable() as Content?,
          parcel.readLong(),
          parcel.readLong(),
          parcel.readInt(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readLong(),
          parcel.readInt(),
          parcel.readInt(),
          parcel.readLong(),
          parcel.readLong()) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeSerializable(this.content)
    parcel.writeLong(this.id)
    parcel.writeLong(this.authorUid)
    parcel.writeInt(this.authorRank)
    parcel.writeString(this.authorName)
    parcel.writeString(this.authorAvatar)
    parcel.writeString(this.comment)
    parcel.writeLong(this.parent)
    parcel.writeInt(this.depth)
    parcel.writeInt(this.points)
    parcel.writeLong(this.timePosted)
    parcel.writeLong(this.timeModified)
  }

  /**
   * Returns 0 because no file descriptors are written.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Orders comments by post time, newest first.
   */
  class CommentComparator : Comparator<Comment> {

    override fun compare(c1: Comment, c2: Comment): Int {
      return Helper.compare(c2.timePosted, c1.timePosted)
    }
  }
}

/*
 * Holds one user's profile and makes it Parcelable so it can be passed between Android components.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two
 * must always change together. The follow flag is private and mutable and is meant to change
 * through setFollows, which keeps the followers count in step with it. getBioHtml converts the
 * stored bio into HTML for display.
 */
package io.utk.ui.features.user.model

import android.os.Parcel
import android.os.Parcelable
import org.kefirsf.bb.BBProcessorFactory

data class User(
    val uid: Long,
    val displayName: String?,
    val avatarUrl: String?,
    val bannerUrl: String?,
    val bio: String?,
    val email: String?,
    val diamonds: Int,
    var followers: Int,
    val totalLikes: Int,
    val rank: Int,
    val firstSeen: Long,
    val lastSeen: Long,
    private var follows: Boolean,
    private val isFollowed: Boolean,
    val isMe: Boolean
) : Parcelable {
    fun setFollows(follows: Boolean) {
        // Adjusts the count only when the flag really changes, so repeated calls don't count
        // twice: with followers 10 and follows false, setFollows(true) gives 11, and a second
        // setFollows(true) leaves 11.
        if (follows != this.follows) followers += if (follows) 1 else -1
        this.follows = follows
    }

    fun doesFollow(): Boolean {
        return follows
    }

    fun getBioHtml(): String {
        // The literal text "null" is treated the same as a missing bio.
        if (bio == null || bio == "null") {
            return "No Bio"
        }

        val bioPro = BBProcessorFactory.getInstance().create()
        // After the BB processor runs, any remaining "[br]" tokens are turned into HTML line
        // breaks.
        return bio.run(bioPro::process).replace("(\\[br\\])".toRegex(), "<br>")
    }

    /**
     * Booleans travel as ints, and any nonzero value reads back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(uid)
        parcel.writeString(displayName)
        parcel.writeString(avatarUrl)
        parcel.writeString(bannerUrl)
        parcel.writeString(bio)
        parcel.writeString(email)
        parcel.writeInt(diamonds)
        parcel.writeInt(followers)
        parcel.writeInt(totalLikes)
        parcel.writeInt(rank)
        parcel.writeLong(firstSeen)
        parcel.writeLong(lastSeen)
        parcel.writeInt(if (follows) 1 else 0)
        parcel.writeInt(if (isFollowed) 1 else 0)
        parcel.writeInt(if (isMe) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR object to rebuild User instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Base interaction holding only a timestamp, written to a Parcel as a single long. The CREATOR
 * reads that long back into a plain Interaction.
 */
package io.utk.ui.features.contentlist.model.interaction

import android.os.Parcel
import android.os.Parcelable

open class Interaction(open val time: Long) : Parcelable
{
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        dest.writeLong(time)
    }

    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<Interaction> = object : Parcelable.Creator<Interaction>
        {
            override fun createFromParcel(parcel: Parcel) = Interaction(parcel.readLong())
            override fun newArray(size: Int) = arrayOfNulls<Interaction>(size)
        }
    }
}

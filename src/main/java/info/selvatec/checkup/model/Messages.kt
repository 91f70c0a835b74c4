/*
 * Holds one message record with sender and recipient ids, text, an optional date, a read flag and
 * a patient id. Android can rebuild it from a Parcel through CREATOR.
 */
package info.selvatec.checkup.model

import android.os.Parcel
import android.os.Parcelable

class Messages() : Parcelable {

    var mId : Int = 0
    var mFrom : Int = 0
    var mTo : Int = 0
    var mMessage : String = ""
    var mDate : String? = ""
    var mIsReaded : Int = 0
    var mCurrentPatient : Int = 0

    constructor(source: Parcel) : this()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.let {
    }

    override fun toString(): String {
        return this.mMessage
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Messages> = object : Parcelable.Creator<Messages> {
            override fun createFromParcel(source: Parcel): Messages = Messages(source)
            // Every slot of the new array starts as null, and the caller fills it.
            override fun newArray(size: Int): Array<Messages?> = arrayOfNulls(size)
        }
    }
}

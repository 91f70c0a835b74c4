/*
 * An alarm task tied to a survey, an assignment and a user, made Parcelable so it can be flattened
 * into a Parcel and rebuilt through CREATOR.
 */
package info.selvatec.checkup.model

import android.os.Parcel
import android.os.Parcelable

class TaskAlarm (
    val id_survey: Int,
    val id_question: Int = 0,
    val current_survey: String,
    val assigment_id: Int,
    val user_id: Int,
    var alarmId: Int = 0
): Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, int, string, int, int,
     * int); changing either order scrambles the fields. A null string fails the !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id_survey)
        parcel.writeInt(id_question)
        parcel.writeString(current_survey)
        parcel.writeInt(assigment_id)
        parcel.writeInt(user_id)
        parcel.writeInt(alarmId)
    }

    /**
     * Returns 0 because no file descriptors are flattened.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "TaskAlarm(id_survey=$id_survey, id_question=$id_question, current_survey='$current_survey', assigment_id=$assigment_id, user_id=$user_id, alarmId=$alarmId)"
    }

    companion object CREATOR: Parcelable.Creator<TaskAlarm> {
        override fun createFromParcel(parcel: Parcel): TaskAlarm {
            return TaskAlarm(parcel)
        }

        override fun newArray(size: Int): Array<TaskAlarm?> {
            return arrayOfNulls(size)
        }
    }
}

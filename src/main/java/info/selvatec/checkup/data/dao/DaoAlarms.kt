/*
 * Reads and removes per-assignment alarm lists stored as JSON files in the app's files directory.
 * getAlarms parses a file into a list of TaskAlarm. deleteAlarms takes that list, cancels the
 * matching AlarmManager broadcast for each entry, and then deletes the file. Errors are reported
 * as toasts rather than thrown, so callers see null or nothing happening.
 */
package info.selvatec.checkup.data.dao

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import info.selvatec.checkup.R
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.service.AlarmReceiver
import info.selvatec.checkup.utils.HASH

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class DaoAlarms(context: Context) {
    var context: Context? = null

    init {
        this.context = context
    }

    /**
     * Returns null when the file is missing, cannot be read, or fails to parse. Lines are joined
     * without separators, which leaves JSON intact because newlines are only whitespace there.
     */
    fun getAlarms(assignmentId: Int): ArrayList<TaskAlarm>? {
        try {
            // The file name is "alarms_" plus the MD5 of the decimal id, for example md5("42") for
            // assignment 42. scheduleTask and deleteAlarms have to derive it the same way.
            val file = File(context?.filesDir, "alarms_" + HASH.md5(assignmentId.toString()))
            if (file.exists()) {
                val inputStream = file.inputStream()
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                var result = ""
                bufferedReader.forEachLine {
                    result += it
                }
                try {
                    val type = object : TypeToken<ArrayList<TaskAlarm>>() {}.type
                    return Gson().fromJson(result, type)
                } catch (err: Exception) {
                    Toast.makeText(context, context?.getString(R.string.error_get_survey_alarms, "$assignmentId .. ${err.message}"), Toast.LENGTH_LONG).show()
                    bufferedReader.close()
                    return null
                }
            }
        } catch (err: Exception) {
            Toast.makeText(context, context?.getString(R.string.error_get_survey_alarms, "$assignmentId .. ${err.message}"), Toast.LENGTH_LONG).show()
        }
        return null
    }

    /**
     * If getAlarms returns null, no alarm is cancelled and the file is kept.
     */
    fun deleteAlarms(assignmentId: Int) {
        try {
            val alarmList = getAlarms(assignmentId)
            alarmList?.let {
                val alarmIntent = Intent(context, AlarmReceiver::class.java)
                // A null context makes this cast throw, and the catch below reports the error as a
                // toast.
                val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmList.forEach { task ->
                    // The action is part of the match: scheduleTask sets it to the alarm id.
                    alarmIntent.action = task.alarmId.toString()
                    // The request code is also the alarm id, so the intent and request code
                    // together identify the same PendingIntent that was scheduled, and cancel
                    // removes that alarm.
                    val pending = PendingIntent.getBroadcast(context, task.alarmId, alarmIntent, 0)
                    alarmManager.cancel(pending)
                }
                // The file is deleted only after every cancel succeeds. An exception leaves the
                // file in place, so a later call can try again.
                val file = File(context?.filesDir, "alarms_" + HASH.md5(assignmentId.toString()))
                if (file.exists()) {
                    file.delete()
                }
            }
        } catch (err: Exception) {
            Toast.makeText(context, context?.getString(R.string.error_request_failure, "$assignmentId .. ${err.message}"), Toast.LENGTH_LONG).show()
        }
    }
}

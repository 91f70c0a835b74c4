/*
 * Turns an alarm broadcast into a notification for the logged-in user. The "a_id" extra selects a
 * list of alarms from DaoAlarms, and the intent action, read as an integer, picks the alarm from
 * that list. When the quiet-hours preference is on and both times are set, the notification is
 * shown only outside that window. Otherwise it is always shown.
 */
package info.selvatec.checkup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.crashlytics.android.Crashlytics

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoAlarms
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.ui.activity.EncuestaDetailActivity
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.NotifyWithBroadCast
import info.selvatec.checkup.utils.getCurrentUser

import io.fabric.sdk.android.Fabric

import java.util.Calendar

import me.alexrs.prefs.lib.Prefs

@Suppress("PLUGIN_WARNING")
class AlarmReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		Fabric.with(context, Crashlytics())
		val action = intent.action

		// The action must be non-empty and the "a_id" extra present, or nothing happens.
		if ((action.length > 0) && (intent.hasExtra("a_id"))) {
			val lstAlarms: ArrayList<TaskAlarm>? = DaoAlarms(context).getAlarms(intent.getIntExtra("a_id", 0))

			if (lstAlarms != null) {
				// The action string has to parse as an integer, or toInt throws a
				// NumberFormatException.
				val currentAlarm = lstAlarms.firstOrNull { it.alarmId == action.toInt() }
				// If no user is logged in, the left side is null and never equals the alarm's
				// user_id, so no notification is shown.
				if ((currentAlarm != null) && (context.getCurrentUser()?.user_id == currentAlarm.user_id)) {
					
					// An alarm with id_question above zero gets the question title; any other
					// alarm gets the survey title.
					val title = if (currentAlarm.id_question > 0) {
						context.resources.getString(R.string.alarm_question_title)
					} else {
						context.resources.getString(R.string.alarm_survey_title)
					}
					
					//NOTIFICATION
					val mIntent = Intent(context, EncuestaDetailActivity::class.java)
					// The whole alarm goes into the intent handed to showNotification, keyed by
					// Consts.DATA_TASK_ALARM, for EncuestaDetailActivity.
					mIntent.putExtra(Consts.DATA_TASK_ALARM, currentAlarm)
					
					// With the restriction off, the final else branch notifies unconditionally.
					val mAlertRestriction = Prefs.with(context).getBoolean(Consts.PREF_ALERT_RESTRICTION, false)
					if (mAlertRestriction) {
						var mStartTime = Prefs.with(context).getString(Consts.PREF_ALERT_START_TIME, "")
						var mEndTime = Prefs.with(context).getString(Consts.PREF_ALERT_END_TIME, "")
						
						val startCalendar: Calendar = Calendar.getInstance()
						val endCalendar: Calendar = Calendar.getInstance()
						
						// If either time is missing, the window is ignored and the notification is
						// shown.
						if ((mStartTime.isNotEmpty()) && (mEndTime.isNotEmpty())) {
							// Times are stored as "hour,minute", so "22,30" sets 22 and 30 on
							// today's date; seconds stay at the current time.
							startCalendar.set(Calendar.HOUR_OF_DAY, mStartTime.split(",")[0].toInt())
							startCalendar.set(Calendar.MINUTE, mStartTime.split(",")[1].toInt())
							
							endCalendar.set(Calendar.HOUR_OF_DAY, mEndTime.split(",")[0].toInt())
							endCalendar.set(Calendar.MINUTE, mEndTime.split(",")[1].toInt())
							
							val currentCalendar: Calendar = Calendar.getInstance()
							// Shows only outside the quiet hours from start to end. With "22,0" and
							// "7,0", it fires between 07:00 and 22:00 today; with "13,0" and "14,0",
							// at any time but between 13:00 and 14:00.
							val mShow = if (startCalendar.after(endCalendar)) !currentCalendar.after(startCalendar) && !currentCalendar.before(endCalendar)
									else !currentCalendar.after(startCalendar) || !currentCalendar.before(endCalendar)
							if (mShow) {
								val notification = NotifyWithBroadCast(context)
								
								val msg = context.resources.getString(R.string.alarm_description)
								notification.showNotification(mIntent, title, msg, currentAlarm.alarmId)
							}
						} else {
							val notification = NotifyWithBroadCast(context)
							
							val msg = context.resources.getString(R.string.alarm_description)
							notification.showNotification(mIntent, title, msg, currentAlarm.alarmId)
						}
					} else {
						val notification = NotifyWithBroadCast(context)
						
						val msg = context.resources.getString(R.string.alarm_description)
						notification.showNotification(mIntent, title, msg, currentAlarm.alarmId)
					}
				}
			}
		}
	}
}

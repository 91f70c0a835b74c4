/*
 * Tests of survey reminders scheduled through SurveySteps.schedule and checked on the shadow
 * AlarmManager and NotificationManager. setUp shifts the default time zone so that local time
 * reads 12:00 when the test starts, and tearDown restores the real zone. fire matches an alarm by
 * its saved intent's action, which is the TaskAlarm's alarmId, then idles the main looper. The
 * tests cover the notification a reminder raises and where tapping it leads, quiet hours, one
 * distinct alarm per reminder, and the trigger time and interval of each kind of reminder.
 */
package info.selvatec.checkup

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import info.selvatec.checkup.SurveySteps.assignment
import info.selvatec.checkup.model.Alarms
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.ui.activity.EncuestaDetailActivity
import info.selvatec.checkup.ui.activity.SurveyActivity
import info.selvatec.checkup.utils.Consts
import me.alexrs.prefs.lib.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit.DAYS
import java.util.concurrent.TimeUnit.HOURS
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private lateinit var server: ApiServer
    /**
     * The real zone, kept so that tearDown can restore it.
     */
    private val zone = TimeZone.getDefault()
    private val alarms get() = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        // The local time is 12:00 when each test starts, whenever it runs.
        TimeZone.setDefault(SimpleTimeZone((43_200 - System.currentTimeMillis() / 1000 % 86_400).toInt() * 1000, "noon"))
        server = Host.server()
        Host.signIn(server, 1)
    }

    @After fun tearDown() {
        server.stop()
        TimeZone.setDefault(zone)
    }

    private fun schedule(id: Int, vararg answered: Int) = SurveySteps.schedule(assignment(server, 1, id), *answered)

    private fun fire(alarm: TaskAlarm) {
        // first throws if no scheduled alarm carries this alarm's id as its action; idling lets
        // the notification be posted before it is checked.
        alarms.fireAlarm(alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == "${alarm.alarmId}" })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Title of the notification posted under the alarm's id, or null when nothing is shown.
     */
    private fun title(alarm: TaskAlarm) = notifications.getNotification(alarm.alarmId)?.let { shadowOf(it).contentTitle.toString() }

    @Test fun aReminderOpensItsSurveyNarrowedToItsQuestion() {
        val list = schedule(102, 2) // question 113 answered: its month-day reminders are set too
        // id_question 0 marks the reminder for the whole survey; the other is tied to question
        // 113.
        val survey = list.first { it.id_question == 0 }
        val question = list.first { it.id_question == 113 }
        fire(survey)
        fire(question)
        assertEquals(Host.app.getString(R.string.alarm_survey_title), title(survey))
        assertEquals(Host.app.getString(R.string.alarm_question_title), title(question))

        // The last saved intent of the content PendingIntent is the one a tap would launch.
        val tap = shadowOf(notifications.getNotification(question.alarmId).contentIntent).savedIntents.last()
        assertEquals(EncuestaDetailActivity::class.java.name, tap.component!!.className)
        val detail = Robolectric.buildActivity(EncuestaDetailActivity::class.java, tap).setup().get()
        // The detail screen loads the assignment asynchronously, so the answer button is pressed
        // only once it is there.
        Host.waitFor("the survey to load") { detail.mAssignment != null }
        detail.findViewById<View>(R.id.mBtnResponder).performClick()
        val open = shadowOf(Host.app).nextStartedActivity
        assertEquals(SurveyActivity::class.java.name, open.component!!.className)
        // The survey passed on holds only question 113, and the reminder itself rides along as
        // DATA_IS_FROM_ALARM.
        assertEquals(listOf(113), (open.getSerializableExtra(Consts.DATA_ASSIGNMENT) as Assignments).survey.questions.map { it.question_id })
        assertEquals(question.alarmId, open.getParcelableExtra<TaskAlarm>(Consts.DATA_IS_FROM_ALARM)!!.alarmId)
    }

    @Test fun remindersKeepQuietInsideTheQuietHours() {
        val reminder = schedule(102).single()
        val prefs = Prefs.with(Host.app)
        prefs.save(Consts.PREF_ALERT_RESTRICTION, true)
        // quiet hours from start to end -> whether a reminder shows at 12:00
        for ((hours, shows) in listOf(("11,0" to "13,0") to false, ("13,0" to "14,0") to true, ("22,0" to "7,0") to true, ("" to "") to true)) {
            // Cleared each round so the title check sees only this round's notification.
            Host.app.getSystemService(NotificationManager::class.java).cancelAll()
            prefs.save(Consts.PREF_ALERT_START_TIME, hours.first)
            prefs.save(Consts.PREF_ALERT_END_TIME, hours.second)
            fire(reminder)
            // 11:00–13:00 contains noon and silences the reminder; 13:00–14:00 lies after noon and
            // 22:00–07:00 wraps past midnight without reaching noon, so both let it show.
            assertEquals("quiet $hours", shows, title(reminder) != null)
        }
    }

    @Test fun eachReminderOfASurveyGetsItsOwnAlarm() {
        // Thirty daily reminders of one survey, set in one go (several within one millisecond).
        val a = assignment(server, 1, 101).apply { alarms.clear() }
        repeat(30) { a.alarms.add(Alarms(1, arrayListOf(Alarms.AlarmsData(0, "2", "1", time = 9)))) }
        // All thirty ids must be distinct, and each must have its own scheduled alarm.
        assertEquals(30, SurveySteps.schedule(a).map { it.alarmId }.toSet().size)
        assertEquals(30, alarms.scheduledAlarms.size)
    }

    /** The next time after now at hour:00 on a day that matches. */
    private fun next(hour: Int, day: (Calendar) -> Boolean): Long {
        // Starts today at hour:00:00 local time and adds a day until the time is after now and the
        // day matches. At 12:00, next(9) { true } is tomorrow at 9:00, while an hour of 13 would
        // give today.
        val c = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        while (c.timeInMillis <= System.currentTimeMillis() || !day(c)) c.add(Calendar.DAY_OF_YEAR, 1)
        // Milliseconds are left as they are in the Calendar, so the value is compared in whole
        // seconds.
        return c.timeInMillis / 1000
    }

    /**
     * Uses Calendar's DAY_OF_WEEK constants, where SUNDAY is 1 and MONDAY is 2.
     */
    private fun weekday(hour: Int, day: Int) = next(hour) { it.get(Calendar.DAY_OF_WEEK) == day }
    private fun monthDay(hour: Int, day: Int) = next(hour) { it.get(Calendar.DAY_OF_MONTH) == day }

    @Test fun eachKindOfReminderIsScheduledAtItsTime() {
        // Taken before scheduling, as the base for the every-8-hours check.
        val start = System.currentTimeMillis()
        // 101: every 8 hours; weekdays 0, 2, 4 at 8:00. 102: every day at 9:00; question 113 (answered):
        // month days 1 and 15 at 10:00. 103: question 122 (not answered): weekdays 1, 3 at 20:00; month day 28 at 9:00.
        val set = listOf(101 to intArrayOf(), 102 to intArrayOf(2), 103 to intArrayOf()).flatMap { (id, answered) ->
            schedule(id, *answered)
            // Each assignment's alarms are taken and cleared, so that ids drawn at random can't clash across them.
            alarms.scheduledAlarms.map { it.triggerAtMs / 1000 to it.intervalMs }
                    .also { alarms.scheduledAlarms.forEach { Host.app.getSystemService(AlarmManager::class.java).cancel(it.operation) } }
        }
        // 4 from 101, 3 from 102 and 1 from 103 make 8. The weekly check below lists only the
        // three 8:00 times, so 103's 20:00 weekday reminders for its unanswered question aren't
        // scheduled.
        assertEquals(8, set.size)

        val hourly = set.single { it.second == HOURS.toMillis(8) }
        // The 8-hour reminder must first fire within a minute of start plus 8 hours.
        assertTrue(abs(hourly.first * 1000 - start - HOURS.toMillis(8)) < 60_000)
        // Month-day reminders repeat every 30 days, and each first fires at the next matching day
        // of the month.
        assertEquals(listOf(monthDay(10, 1), monthDay(10, 15), monthDay(9, 28)).sorted(),
                set.filter { it.second == DAYS.toMillis(30) }.map { it.first }.sorted())
        // Daily and weekly ones repeat in whole days, so each comes back at its hour.
        assertEquals(listOf(next(9) { true }), set.filter { it.second == DAYS.toMillis(1) }.map { it.first }) // tomorrow, 9:00
        // Weekdays 0, 2 and 4 of assignment 101 must come out as Monday, Wednesday and Friday at
        // 8:00.
        assertEquals(listOf(weekday(8, Calendar.MONDAY), weekday(8, Calendar.WEDNESDAY), weekday(8, Calendar.FRIDAY)).sorted(),
                set.filter { it.second == DAYS.toMillis(7) }.map { it.first }.sorted())
    }
}

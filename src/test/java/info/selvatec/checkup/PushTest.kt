/*
 * Tests of push handling: each push reaches the FirebaseMessaging service as a "data" JSON extra,
 * and its notification_type selects the outcome. Outcomes are checked through the shadow
 * NotificationManager, the local survey table and the scheduled alarms. Types 1 to 3 fetch,
 * refetch or delete an assignment, and type 4 turns a chat message into a notification titled with
 * the stored professional's name. setUp calls ChatActivity.activityPaused and signs in user 1;
 * tearDown closes chats before stopping the server. The last test checks the token-refresh service
 * and the photo receiver only through their log output.
 */
package info.selvatec.checkup

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import info.selvatec.checkup.data.dao.DaoProfesionals
import info.selvatec.checkup.service.FirebaseMessaging
import info.selvatec.checkup.service.InstanceIDService
import info.selvatec.checkup.service.NotificationBroadCast
import info.selvatec.checkup.ui.activity.ChatActivity
import info.selvatec.checkup.utils.Consts
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    lateinit var server: ApiServer
    private val manager get() = Host.app.getSystemService(NotificationManager::class.java)

    @Before fun start() {
        server = Host.server()
        ChatActivity.activityPaused()
        Host.signIn(server, 1)
    }

    @After fun stop() {
        closeChats()
        server.stop()
    }

    /** Delivers a push whose "data" field is json, as the messaging service receives it. */
    private fun push(json: String) {
        // Builds the service with the push as an intent extra, creates it and delivers one start
        // command with flags 0 and start id 1.
        Robolectric.buildService(FirebaseMessaging::class.java, Intent().putExtra("data", json)).create().startCommand(0, 1)
    }

    /**
     * Title and text of the notification posted under this id, or null when none is shown.
     */
    private fun shown(id: Int) = shadowOf(manager).getNotification(id)?.extras?.let {
        listOf(it.getString(Notification.EXTRA_TITLE), it.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * The survey row's data and status joined by '|', for user 1 only, so endsWith can check the
     * status.
     */
    private fun stored(assignmentId: Int) =
            rows("SELECT survey_data || '|' || survey_status FROM survey WHERE assignment_id = $assignmentId AND survey_user_id = 1")

    @Test
    fun newAssignmentIsFetchedStoredAndNotified() {
        // The assignment id the server returns is also the id the notification is expected under.
        val id = server.assign(1, 12, 12)
        push("""{"notification_type":1,"user_id":1,"assignment_id":$id}""")
        Host.waitFor("the notification") { shown(id) != null }
        assertEquals(listOf(Host.app.getString(R.string.noti_assignment_new_title),
                Host.app.getString(R.string.noti_assignment_new_content, "Marta Castro")), shown(id))
        val row = stored(id).single()
        // The row must hold the fetched survey and be stored as pending; the row itself is the
        // failure message.
        assertTrue(row, row.contains("\"name\":\"Peso y glucosa\"") && row.endsWith("|" + Consts.LOCAL_STATE_PEND))
    }

    /** Schedules the assignment's reminders as sending it does; returns their request codes. */
    private fun remind(id: Int) = SurveySteps.schedule(SurveySteps.served(server, 1, id)).map { it.alarmId }

    /**
     * Request codes of the PendingIntents of all scheduled alarms, sorted for comparison with
     * remind's results.
     */
    private fun scheduled() = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted()

    @Test
    fun updatedAssignmentIsRefetchedAndDeletedOneRemoved() {
        storeSurvey(10, 101, Consts.LOCAL_STATE_IN_PROGRESS)
        remind(101)
        // Assignment 102's reminders must exist, so that matching them later shows that only 101's
        // were cancelled and not every alarm.
        val others = remind(102).sorted().also { assertTrue(it.isNotEmpty()) }
        push("""{"notification_type":2,"user_id":1,"assignment_id":101}""")
        Host.waitFor("the update notification") { shown(101) != null }
        assertEquals(Host.app.getString(R.string.noti_assignment_update_title), shown(101)!![0])
        val row = stored(101).single()
        // After the refetch, the row still keeps its in-progress status.
        assertTrue(row, row.contains("\"name\":\"Presión arterial\"") && row.endsWith("|" + Consts.LOCAL_STATE_IN_PROGRESS))
        Host.waitFor("the updated assignment's reminders cancelled") { scheduled() == others }

        // 101's reminders are scheduled again so the delete has something to cancel.
        remind(101)
        push("""{"notification_type":3,"user_id":1,"assignment_id":101}""")
        // Checked without waiting, so the row must already be gone when startCommand returns.
        assertEquals(listOf<String>(), stored(101))
        assertEquals(Host.app.getString(R.string.noti_assignment_delete_title), shown(101)!![0])
        Host.waitFor("the deleted assignment's reminders cancelled") { scheduled() == others }
    }

    @Test
    fun chatMessageBecomesNotificationAlsoWithAnotherChatOpen() {
        rows("SELECT 1") // the database exists already, as after login
        DaoProfesionals(Host.app).addProfesional(professional(server, 1, 11))
        Host.waitFor("the professional stored") { rows("SELECT profesional_id FROM profesional") == listOf("11") }
        fun message(from: Int, text: String) =
                push("""{"notification_type":4,"user_id":1,"patient_entity_professional_id_from":$from,"message":"$text"}""")

        // No chat open: a notification named after the professional.
        message(11, "¿Cómo sigue?")
        Host.waitFor("the notification") { shown(11) != null }
        assertEquals(listOf("Jorge Ramírez", "¿Cómo sigue?"), shown(11))

        // With the chat of professional 12 open, a message of another conversation is notified too.
        manager.cancelAll()
        // Professional 12's chat is open while the message comes from professional 11.
        openChat(server, 1, 12)
        message(11, "Para otro chat")
        Host.waitFor("the other conversation's notification") { shown(11)?.get(1) == "Para otro chat" }
    }

    @Test
    fun tokenRefreshAndPhotoReceiverLog() {
        val url = "http://localhost:8089/uploads/respuesta-1.jpg"
        ShadowLog.clear()
        // onTokenRefresh is called directly; the current token must appear in an INFO log.
        Robolectric.buildService(InstanceIDService::class.java).create().get().onTokenRefresh()
        // The photo receiver must log the URL it receives.
        Host.app.sendBroadcast(Intent(Host.app, NotificationBroadCast::class.java).putExtra(Consts.DATA_PHOTO_URL, url))
        Host.waitFor("the receiver") { ShadowLog.getLogs().any { it.msg == url } }
        assertTrue(ShadowLog.getLogs().any { it.type == Log.INFO && it.msg == FirebaseInstanceId.getInstance().token })
    }
}

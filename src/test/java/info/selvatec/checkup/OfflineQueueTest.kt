/*
 * Tests of the offline answer queue: survey answers that can't be sent are stored through
 * DaoEnqueue, then delivered either by SincronizeService run as a GCM one-off task or by the
 * connectivity broadcast. Each test starts a stub server, signs in user 1 and clears
 * Consts.HAS_SINCRONIZED before anything syncs. Answers reach the queue either by driving
 * SurveyActivity through sendSurvey or by writing a request directly with enqueue. Results are
 * read back from queue() as "user:state" strings and from the server's recorded answers through
 * sent.
 */
package info.selvatec.checkup

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.OneoffTask
import com.google.gson.Gson
import com.stepstone.stepper.StepperLayout
import info.selvatec.checkup.SurveySteps.answer
import info.selvatec.checkup.SurveySteps.assignment
import info.selvatec.checkup.SurveySteps.online
import info.selvatec.checkup.SurveySteps.press
import info.selvatec.checkup.SurveySteps.queue
import info.selvatec.checkup.data.dao.DaoEnqueue
import info.selvatec.checkup.model.EnqueueData
import info.selvatec.checkup.model.SurveyAnswerRequest.assignment as Sent
import info.selvatec.checkup.service.SincronizeService
import info.selvatec.checkup.ui.activity.SurveyActivity
import info.selvatec.checkup.utils.Consts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubserver.ApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    private lateinit var server: ApiServer
    /**
     * Expected queue entries for user 1, unsent and sent, in the "user:state" form that queue()
     * returns.
     */
    private val queued = "1:${Consts.ENQUEUE_NOT_SYNC}"
    private val synced = "1:${Consts.ENQUEUE_SYNC}"

    @Before fun setUp() {
        server = Host.server()
        Host.signIn(server, 1)
        // This is global state shared across tests, so it is cleared here before each one.
        Consts.HAS_SINCRONIZED = false
    }

    @After fun tearDown() = server.stop()

    /** Answers survey 12 (assignment 103) and confirms sending it. */
    private fun sendSurvey(beforeSending: () -> Unit = {}) {
        // Opens the survey for assignment 103, fetched from the server for user 1.
        val intent = Intent(Host.app, SurveyActivity::class.java).putExtra(Consts.DATA_ASSIGNMENT, assignment(server, 1, 103))
        val stepper = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get().findViewById<StepperLayout>(R.id.stepperLayout)
        // The four steps are answered in order: 72, then the pair 90 and 120, then one step left
        // as it is, then option 0 of a choice.
        answer(stepper, "72")
        answer(stepper, "90", "120")
        answer(stepper)
        answer(stepper, option = 0)
        // Runs just before the send is confirmed, so a test can take the server down at exactly
        // that moment.
        beforeSending()
        press()
    }

    /**
     * The server's recorded answers for one assignment as "questionId=value" strings, in the order
     * the server recorded them.
     */
    private fun sent(assignmentId: Int) = server.answers().filter { it.assignmentId == assignmentId }.map { "${it.questionId}=${it.value}" }

    /**
     * Schedules SincronizeService directly with the DATA_ENCUESTA tag and a window opening at 0,
     * without waiting for a connectivity event.
     */
    private fun runSyncTask() = GcmNetworkManager.getInstance(Host.app).schedule(OneoffTask.Builder()
            .setService(SincronizeService::class.java).setTag(Consts.DATA_ENCUESTA).setExecutionWindow(0, 3600).build())

    @Test fun offlineAnswersAreQueuedAndSentWhenTheConnectionComesBack() {
        online(false)
        sendSurvey()
        assertEquals(listOf(queued), queue())
        // Waits for GcmNetworkManager's log of the task finishing with result 1 before checking
        // that nothing reached the server.
        Host.waitFor("the sync task to give up offline") {
            ShadowLog.getLogsForTag("GcmNetworkManager").any { it.msg.contains("finished with result 1") }
        }
        assertEquals(emptyList<String>(), sent(103))

        online(true)
        // A CONNECTIVITY_ACTION broadcast whose reason is "connected" is what starts the sync here
        // once the device is online.
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("reason", "connected"))
        Host.waitFor("the queued answers to be synced") { queue() == listOf(synced) }
        // Question 123's value is left out of the comparison; the other three answers must arrive
        // exactly as they were entered.
        assertEquals(listOf("121=72", "122=90,120", "124=1241"), sent(103).filter { !it.startsWith("123=") })
    }

    @Test fun answersThatFailToSendAreSentByTheSyncTask() {
        // Stopping the server just before confirming makes the send fail, so the answers are
        // queued.
        sendSurvey { server.stop() }
        Host.waitFor("the failed send to be queued and the sync task to fail too") {
            // Both conditions are required: the answers sit in the queue, and SincronizeService
            // logged an error, showing its own attempt also failed.
            queue() == listOf(queued) && ShadowLog.getLogs().any { it.tag.startsWith("SincronizeService") && it.type == Log.ERROR }
        }
        // A new server and a new sign-in are needed because the old server is stopped; the task is
        // then run by hand.
        server = Host.server()
        Host.signIn(server, 1)
        runSyncTask()
        Host.waitFor("the queued answers to be synced") { queue() == listOf(synced) }
        // All four answers of the survey are delivered by the sync task.
        assertEquals(4, sent(103).size)
    }

    /** Queues one answer (by default to question 121 of survey 12) as a failed send does. */
    private fun enqueue(assignmentId: Int, q: Sent.question = Sent.question(121, Consts.QUESTION_TYPE_NUMERIC, "70", "2024-05-01 08:00:00")) {
        // Builds the same JSON a send would post, with one answerRequest holding the single
        // question, and queues it as unsent survey data under the key "s" followed by the
        // assignment id.
        val data = Gson().toJson(Sent(assignmentId, arrayListOf(Sent.answerRequest("2024-05-01 08:00:00", arrayListOf(q)))))
        DaoEnqueue(Host.app).addDataToEnqueue(EnqueueData(data, Consts.TYPE_SURVEY_DATA, Consts.ENQUEUE_NOT_SYNC), "s$assignmentId")
    }

    @Test fun theSyncTaskAndTheReceiverUploadQueuedPhotosAndSendTheirAddresses() {
        val connected = Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("reason", "connected")
        // The same scenario runs twice, once through the sync task and once through the broadcast,
        // against one server, so both delivery paths are covered.
        for (sync in listOf({ runSyncTask() }, { Host.app.sendBroadcast(connected) })) {
            // Two queued answers of the same survey, each with its own photo.
            for (name in listOf("herida.jpg", "brazo.jpg")) {
                val picture = File(Host.app.filesDir, name)
                // A real 64x48 JPEG is written, so the upload has a decodable file.
                picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                enqueue(102, Sent.question(115, Consts.QUESTION_TYPE_PHOTO, picture.path, "2024-05-01 08:00:00"))
            }
            // Cleared before each round, as setUp does, so both rounds start from the same flag.
            Consts.HAS_SINCRONIZED = false
            sync()
            Host.waitFor("the queued answers to be synced") { queue().all { it == synced } }
        }
        // Two photos in each of two rounds make four uploads, and each must get its own URL.
        assertEquals(4, server.uploadUrls().distinct().size)
        // Each queued photo answer must reach the server with its uploaded URL in place of the
        // local path, in upload order.
        assertEquals(server.uploadUrls().map { "115=$it" }, sent(102))
    }

    @Test fun markingARowSyncedUpdatesItAndRerunsTheQueueQuery() {
        enqueue(103)
        val dao = DaoEnqueue(Host.app)
        // Emissions may arrive on another thread while waitFor reads the list, hence a thread-safe
        // list.
        val counts = java.util.concurrent.CopyOnWriteArrayList<Int>()
        // Each emission of the queue query is run and its row count recorded; [1, 0] means the
        // unsent row was seen and then gone.
        val query = dao.getDataEnqueue()!!.subscribe { q -> q.run()!!.use { counts.add(it.count) } }
        Host.waitFor("the queue read") { counts == listOf(1) }
        // Marking row 1 synced must trigger the subscribed query again, which then finds no unsent
        // rows.
        dao.updateDataEnqueue(1)
        Host.waitFor("the queue read again, with the row synced") { counts == listOf(1, 0) }
        // Unsubscribed before the final check, so no further reruns are recorded.
        query.unsubscribe()
        assertEquals(listOf(synced), queue())
    }

    @Test fun theSyncTaskSendsOnlyTheSignedInUsersQueue() {
        // User 2's answers are queued first and user 1's second, which is why queue()[1] is user
        // 1's row.
        Host.signIn(server, 2)
        enqueue(202)
        Host.signIn(server, 1)
        enqueue(103)
        runSyncTask()
        Host.waitFor("user 1's answers to be synced") { queue()[1] == synced }
        // After the sync runs as user 1, user 2's row must still be unsent.
        assertEquals(listOf("2:${Consts.ENQUEUE_NOT_SYNC}", synced), queue())
        assertEquals(listOf("121=70"), sent(103))
    }
}

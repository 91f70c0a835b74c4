/*
 * Robolectric tests for the chat screen and its presenter, run against the ApiServer from Host and
 * against Firebase Realtime Database. The top-level helpers fetch a professional over HTTP with a
 * bearer token issued by the server, launch ChatActivity with that professional as an Intent
 * extra, and record each launched controller so closeChats can tear it down. Each test signs a
 * seeded user in, opens a chat and pumps the main looper through Host.waitFor until messages
 * appear. It then checks the adapter, the Firebase nodes under chats/<id>, the server's recorded
 * notifications or the local SQLite tables.
 */
package info.selvatec.checkup

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Messages
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.ui.activity.ChatActivity
import info.selvatec.checkup.ui.presenter.ChatPresenter
import info.selvatec.checkup.ui.view.ChatView
import info.selvatec.checkup.utils.Consts
import me.alexrs.prefs.lib.Prefs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer

/** A GET of the server stand-in with the user's session, e.g. "professionals" or "assignments/202". */
internal fun fromServer(server: ApiServer, userId: Int, route: String): JsonObject {
    // The token comes from server.issueToken for the given user, so every call carries a fresh
    // session header. The body is read as text and must be one JSON object: an empty body parses
    // to JsonNull and asJsonObject then throws, and a null body fails on the !! before that.
    val req = Request.Builder().url(server.baseUrl() + route).header("Authorization", "Bearer " + server.issueToken(userId)).build()
    return JsonParser().parse(OkHttpClient().newCall(req).execute().body()!!.string()).asJsonObject
}

/** The professional as the messages list hands it to the chat. */
internal fun professional(server: ApiServer, userId: Int, id: Int): Professionals =
        Gson().fromJson(fromServer(server, userId, "professionals")["professionals"].asJsonArray
                .first { it.asJsonObject["patient_entity_professional_id"].asInt == id }, Professionals::class.java)

/**
 * File-level, so the list is shared by every ChatTest instance in the process; it holds each
 * controller openChat built until closeChats empties it.
 */
private val chats = mutableListOf<ActivityController<ChatActivity>>()

/**
 * The professional is looked up through the professionals route first, so the server must be
 * running and the user signed in. The controller is recorded before setup() runs, so a screen
 * whose create or resume throws is still in the list for closeChats.
 */
internal fun openChat(server: ApiServer, userId: Int, id: Int): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(Host.app, ChatActivity::class.java).putExtra(Consts.DATA_PROFESSIONAL, professional(server, userId, id))).also { chats.add(it) }.setup().get()

/** Closes the chats a test opened (their receivers stay in the process-wide LocalBroadcastManager otherwise). */
internal fun closeChats() {
    // Each recorded screen is walked through pause, stop and destroy in that order, the same path
    // a real screen leaves by; the list is cleared afterwards so the next test starts with none.
    chats.forEach { it.pause().stop().destroy() }
    chats.clear()
}

/** Stores a local survey for the signed-in user, as the surveys list does. */
internal fun storeSurvey(surveyId: Int, assignmentId: Int, status: String) = DaoSurvey(Host.app).addSurvey(ContentValues().apply {
    // survey_data is stored as an empty JSON object, and status is written exactly as given.
    put("survey_id", surveyId); put("assignment_id", assignmentId); put("survey_data", "{}"); put("survey_status", status)
})

/** The first column of the rows the app's database holds for sql. */
internal fun rows(sql: String): List<String> = DbHelper(Host.app).readableDatabase.rawQuery(sql, null).use { c ->
    generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    lateinit var server: ApiServer

    @Before fun start() {
        // A new server is started for every test and stopped in stop, so seeded data does not
        // carry over between tests.
        server = Host.server()
        // Start signed out of Firebase (kept per process here), as a fresh app is.
        FirebaseAuth::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() {
        // The chats are closed first, while the server is still up, and only then is the server
        // stopped.
        closeChats()
        server.stop()
    }

    /**
     * Reads the node once and blocks through Host.waitFor until the listener fires. On
     * cancellation read never becomes true, so the wait times out with an AssertionError naming
     * the path instead of returning. A missing node arrives as a null value.
     */
    private fun firebase(path: String): Any? {
        var value: Any? = null
        var read = false
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) { value = p0.value; read = true }
            override fun onCancelled(p0: DatabaseError) {}
        })
        Host.waitFor(path) { read }
        return value
    }

    /**
     * Casts the node to a map of child keys to message maps and drops the keys. Entry order
     * follows the map Firebase returns rather than send order, so callers filter or build sets
     * instead of indexing.
     */
    private fun conversation(path: String) = (firebase(path) as Map<*, *>).values.map { it as Map<*, *> }

    private fun ChatActivity.messages() = mAdapter.items.map { it.mMessage }

    @Test
    fun chatSignsInWithRefreshedTokenAndLoadsConversation() {
        Host.signIn(server, 2)
        // The Firebase token is blanked so the chat has to obtain one itself; afterwards the
        // stored value must equal server.firebaseToken(2).
        Prefs.with(Host.app).save(Consts.PREF_USER_TOKEN_FIREBASE, "")
        val chat = openChat(server, 2, 21)
        // At least three messages are awaited because only the first three are compared and more
        // may follow.
        Host.waitFor("the conversation") { chat.messages().size >= 3 }
        assertEquals(server.firebaseToken(2), Prefs.with(Host.app).getString(Consts.PREF_USER_TOKEN_FIREBASE, ""))
        assertEquals(listOf("Buenos días, Carlos. ¿Pudo tomar el medicamento a la hora indicada?",
                "Sí, doctor, a las 8 en punto.", "Perfecto. Recuerde medir su glucosa antes del almuerzo."), chat.messages().take(3))
        // Opening the conversation resets the patient's unread count to zero. Firebase hands whole
        // numbers back as Long, hence 0L.
        assertEquals(0L, firebase("chats/21/patient_not_readed"))
    }

    @Test
    fun sendingStoresTheMessageAndNotifiesTheServer() {
        Host.signIn(server, 1)
        val chat = openChat(server, 1, 12)
        Host.waitFor("the conversation") { chat.messages().isNotEmpty() }
        // The count before sending; the send must raise it by exactly one.
        val unread = firebase("chats/12/professional_not_readed") as Long
        val input = chat.findViewById<EditText>(R.id.mInputMessage)
        // The spaces are typed on purpose: the list, Firebase and the notification are all
        // expected to carry the trimmed text.
        input.setText("  Ya la respondí  ")
        chat.findViewById<android.view.View>(R.id.mBtnSendMessage).performClick()
        // Both conditions are polled in one loop, so the test goes on only once the list shows the
        // trimmed text and the server has recorded a notification.
        Host.waitFor("the message and the notification") { chat.messages().last() == "Ya la respondí" && server.notifications().isNotEmpty() }

        // Sender and receiver ids come back as strings, while conversation_id and user_can_see
        // come back as Long, so the expected row mixes types. Exactly one stored message may carry
        // the text.
        assertEquals(listOf(listOf("1", "502", 12L, 1L)), conversation("chats/12/conversation").filter { it["message"] == "Ya la respondí" }
                .map { listOf(it["sender_id"], it["receiver_id"], it["conversation_id"], it["user_can_see"]) })
        assertEquals(unread + 1, firebase("chats/12/professional_not_readed"))
        assertEquals(listOf("12" to "Ya la respondí"), server.notifications().map { it.patEntProf to it.message })
        // The input box is emptied after a send.
        assertEquals("", input.text.toString())
    }

    @Test
    fun conversationShowsOnceAfterReturningAndRotating() {
        Host.signIn(server, 1)
        val chat = openChat(server, 1, 12)
        Host.waitFor("the conversation") { chat.messages().isNotEmpty() }
        val shown = chat.messages()
        // This is the controller openChat just recorded, used to drive the lifecycle of the same
        // activity.
        val screen = chats.last()
        // Leaving and coming back must not load the conversation a second time. The wait accepts
        // any size at least as large as before, so duplicates would still reach the equality check
        // and fail it.
        screen.pause().stop().start().resume()
        Host.waitFor("the conversation again") { chat.messages().size >= shown.size }
        assertEquals(shown, chat.messages())
        // recreate() builds a new activity instance, as a configuration change does; from here on,
        // rotated is the live screen.
        val rotated = screen.recreate().get()
        Host.waitFor("the rotated conversation") { rotated.messages().size >= shown.size }
        assertEquals(shown, rotated.messages())
        assertEquals(chat.title, rotated.title)
    }

    @Test
    fun deletingHidesTheConversation() {
        Host.signIn(server, 1)
        val chat = openChat(server, 1, 11)
        Host.waitFor("the conversation") { chat.messages().isNotEmpty() }
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.delete_action))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor("the list to empty") { chat.messages().isEmpty() }
        // The messages stay in Firebase, and each one has user_can_see set to 0. An empty
        // conversation would give an empty set and fail.
        assertEquals(setOf(0L), conversation("chats/11/conversation").map { it["user_can_see"] }.toSet())
    }

    @Test
    fun presenterKeepsMessagesPerConversationAndMarksThemRead() {
        Host.signIn(server, 1)
        var loaded = listOf<String>()
        var added = 0
        // This view only records what the presenter reports, so the presenter is tested without an
        // activity.
        val presenter = ChatPresenter(object : ChatView {
            override fun onMessageAdded(mAdded: Boolean) { if (mAdded) added++ }
            override fun onChatLoaded(mMessages: List<Messages>) { loaded = mMessages.map { "${it.mFrom}>${it.mTo} ${it.mMessage}" } }
            override fun showLoading() {}
            override fun hideLoading(mError: Boolean?, mMessage: String?) {}
            override fun onTokenRefreshed(success: Boolean, ex: Throwable?) {}
        }, Host.app)
        // Two messages pass between 11 and 1 in both directions and a third comes from 12. Loading
        // (11, 1) therefore shows that both directions are gathered and that the other sender's
        // message is left out.
        for ((from, to, text) in listOf(Triple(11, 1, "Hola"), Triple(1, 11, "Gracias"), Triple(12, 1, "Otra conversación")))
            presenter.addMessage(Messages().apply { mFrom = from; mTo = to; mMessage = text })
        // addMessage reports through onMessageAdded before returning, since the count is checked
        // with no wait.
        assertEquals(3, added)

        presenter.loadMessages(11, 1)
        // loadMessages answers asynchronously through onChatLoaded, so the looper is pumped until
        // it does.
        Host.waitFor("the conversation") { loaded.isNotEmpty() }
        assertEquals(listOf("11>1 Hola", "1>11 Gracias"), loaded)

        presenter.updateReaded(1, 11)
        // After updateReaded, only the message from 12 still has isReaded 0.
        assertEquals(listOf("Otra conversación"), rows("SELECT message FROM message WHERE isReaded = 0"))
    }
}

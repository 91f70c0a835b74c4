/*
 * Checks the launcher and login screen against a fresh local API server, judging the outcome by
 * shared preferences, the local queue table, the next started activity and the server's own
 * records. login() opens the login screen and waits until its document-type adapter is set, since
 * later steps read or pick from that spinner. status() tests a stored token by calling the
 * professionals endpoint with it. Timber trees planted during a test are removed afterwards so
 * they do not reach the next test.
 */
package info.selvatec.checkup

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.widget.Button
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonParser
import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.data.dao.DaoEnqueue
import info.selvatec.checkup.model.EnqueueData
import info.selvatec.checkup.model.SurveyAnswerRequest.assignment
import info.selvatec.checkup.ui.activity.LoginActivity
import info.selvatec.checkup.ui.activity.MainActivity
import info.selvatec.checkup.ui.activity.SplashActivity
import info.selvatec.checkup.utils.Consts
import me.alexrs.prefs.lib.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL

/** The launcher's routing and sync, and the login screen: document types, login and password restore. */
@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    private lateinit var server: ApiServer
    /**
     * A getter, so every use takes preferences bound to the application context.
     */
    private val prefs get() = Prefs.with(Host.app)

    @Before fun setUp() { server = Host.server() }
    @After fun tearDown() { server.stop(); Timber.uprootAll() }

    /**
     * The class name of the next started activity as Host reports it, or null when none was
     * started.
     */
    private fun started() = Host.nextStarted()?.component?.className

    private fun login(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Host.waitFor("document types") { login.hasAdapter }
        return login
    }

    private fun field(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id)

    @Test
    fun launcherRoutesBySessionAndRunsQueuedSync() {
        // With a session and an answer waiting in the queue: the main screen, and the sync sends it.
        Host.signIn(server, 1)
        // A numeric answer "131" to question 101, which the server must later hold for assignment
        // 101.
        val question = assignment.question(101, Consts.QUESTION_TYPE_NUMERIC, "131", "2024-05-02 08:00:00")
        val data = assignment(101, arrayListOf(assignment.answerRequest("2024-05-02 08:00:00", arrayListOf(question))))
        // Queued as not yet synced, so launching the app has something to send.
        DaoEnqueue(Host.app).addDataToEnqueue(EnqueueData(Gson().toJson(data), Consts.TYPE_SURVEY_DATA,
                Consts.ENQUEUE_NOT_SYNC), "101")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(splash.isFinishing)
        // Only the first queue row is read; it is the one added above.
        Host.waitFor("the queued answer to be sent and marked") {
            DbHelper(Host.app).readableDatabase.rawQuery("SELECT data_status FROM data_enqueue", null).use {
                it.moveToFirst() && it.getString(0) == Consts.ENQUEUE_SYNC
            }
        }
        // The server records what it received, so this shows the answer arrived and not just that
        // the row changed.
        assertTrue(server.answers().any { it.assignmentId == 101 && it.questionId == 101 && it.value == "131" })

        // Without a stored token: the login screen.
        prefs.remove(Consts.PREF_USER_TOKEN)
        // With the token gone, the same launch goes to login instead.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, started())
    }

    @Test
    fun loginLoadsCachedDocumentTypesAndStoresSession() {
        val login = login()
        val spinner = login.findViewById<Spinner>(R.id.mSpinnerDocumentType)
        val names = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        assertEquals(listOf("Cédula de ciudadanía", "Cédula de extranjería", "Tarjeta de identidad", "Pasaporte"), names)
        // The four types are cached in preferences as a JSON array.
        assertEquals(4, JsonParser().parse(prefs.getString(Consts.PREF_DOCUMENTS_TYPES, "")).asJsonArray.size())

        spinner.setSelection(0)
        // The spaces around the number do not prevent the login.
        field(login, R.id.mTxtInputDocument).editText!!.setText(" 80123456 ")
        field(login, R.id.mTxtInputPass).editText!!.setText("Paciente1")
        login.findViewById<Button>(R.id.mBtnLogin).performClick()
        Host.waitFor("the main screen") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, started())
        val token = prefs.getString(Consts.PREF_USER_TOKEN, "")
        // The stored token is real: the server accepts it on an authenticated endpoint.
        assertEquals(200, status(token))
        assertEquals(server.firebaseToken(1), prefs.getString(Consts.PREF_USER_TOKEN_FIREBASE, ""))
        val stored = JsonParser().parse(prefs.getString(Consts.PREF_USER_DATA, "")).asJsonObject
        // Each profile field the server holds must be stored unchanged; the key is the failure
        // message.
        server.profile(1).entrySet().forEach { (key, value) -> assertEquals(key, value, stored[key]) }

        // Once cached, the types are shown without asking the server.
        server.stop()
        // The server is stopped, so these four types can only come from the cache.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(4, again.findViewById<Spinner>(R.id.mSpinnerDocumentType).adapter.count)
    }

    @Test
    fun loginFormRequiresDocumentThenPasswordAndWrongPasswordStoresNothing() {
        val login = login()
        val document = field(login, R.id.mTxtInputDocument)
        val password = field(login, R.id.mTxtInputPass)
        val button = login.findViewById<Button>(R.id.mBtnLogin)
        // The error text names the empty field by its label.
        fun empty(input: Int) = login.getString(R.string.error_form_empty, login.getString(input))

        password.editText!!.setText("Paciente1")
        button.performClick()
        assertEquals(empty(R.string.input_document), document.error)
        // With the document empty, only the document field shows an error.
        assertNull(password.error)

        document.editText!!.setText("80123456")
        // A password of spaces only counts as empty.
        password.editText!!.setText("   ")
        button.performClick()
        assertNull(document.error)
        assertEquals(empty(R.string.input_password), password.error)

        // Both set: the request goes out; the wrong password shows the server's message and leaves no
        // session and no new screen.
        password.editText!!.setText("wrong")
        button.performClick()
        assertNull(password.error)
        // The progress dialog shows while the request runs; its closing marks the reply.
        val loading = ShadowDialog.getLatestDialog() as ProgressDialog
        Host.waitFor("the login reply") { !loading.isShowing }
        assertEquals("Documento o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        // Both token and user data are still unset after the failed login.
        assertEquals("", prefs.getString(Consts.PREF_USER_TOKEN, ""))
        assertEquals("", prefs.getString(Consts.PREF_USER_DATA, ""))
        assertNull(started())
        assertTrue(!login.isFinishing)
    }

    @Test
    fun restoreDialogAsksServerForNewPassword() {
        val login = login()
        login.findViewById<Button>(R.id.mBtnRestore).performClick()
        val dialog = login.mDialogRestore!!
        assertTrue(dialog.isShowing)
        // Index 1 is the second document type in the dialog's spinner.
        dialog.findViewById<Spinner>(R.id.mSpinnerDocumentType)!!.setSelection(1)
        dialog.findViewById<TextInputLayout>(R.id.mTxtDocument)!!.editText!!.setText("E4567890")
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        Host.waitFor("the dialog to close") { !dialog.isShowing }
        // Only user 2's password changes; user 1's keeps its value.
        assertTrue(server.password(2) != "Paciente2")
        assertEquals("Paciente1", server.password(1))
        assertEquals(login.getString(R.string.response_success_password_restore), ShadowToast.getTextOfLatestToast())
    }

    private fun status(token: String): Int {
        // responseCode sends the request, and the connection is closed once the code is read.
        val c = URL(server.baseUrl() + "professionals").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.responseCode.also { c.disconnect() }
    }
}

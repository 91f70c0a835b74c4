package info.selvatec.checkup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import info.selvatec.checkup.utils.Consts
import me.alexrs.prefs.lib.Prefs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/**
 * The host's part, shared by the start example and the tests: the server stand-in, the main
 * looper, and the activities that the app itself starts.
 */
object Host {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Starts the server stand-in from its seed; the phone gets the device id that a real one has. */
    fun server(): ApiServer {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        return ApiServer.start(ApiServer.DEFAULT_PORT)
    }

    /** Stores a session for the seeded user, as a good login does. */
    fun signIn(server: ApiServer, userId: Int) {
        val prefs = Prefs.with(app)
        prefs.save(Consts.PREF_USER_TOKEN, server.issueToken(userId))
        prefs.save(Consts.PREF_USER_TOKEN_FIREBASE, server.firebaseToken(userId))
        prefs.save(Consts.PREF_USER_DATA, server.profile(userId).toString())
    }

    /** Runs the main looper until the condition holds (work on other threads included), or fails. */
    fun waitFor(what: String, seconds: Int = 15, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The next intent for one of the app's own activities that it asked to start (system ones skipped), or null. */
    fun nextStarted(): Intent? {
        var intent: Intent
        do intent = shadowOf(app).nextStartedActivity ?: return null while (intent.component == null)
        return intent
    }

    /** Starts the next of the app's own activities that it asked for, as the system would, or returns null. */
    fun followStarted(): Activity? {
        val intent = nextStarted() ?: return null
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts of the visible views, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

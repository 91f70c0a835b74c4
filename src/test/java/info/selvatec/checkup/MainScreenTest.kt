/*
 * Robolectric tests of MainActivity against the ApiServer: the drawer header, the home tiles and
 * drawer items, the terms dialog and logging out. Screens the app asks to start are read from
 * Robolectric's started-activity queue rather than launched, and delayed main-looper posts are run
 * by advancing the clock 500 ms. Session effects are checked both in Prefs and on the server. The
 * server is probed on the professionals route with the old token, which gets 200 while the session
 * is live and 401 once it ends.
 */
package info.selvatec.checkup

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.internal.NavigationMenuItemView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import info.selvatec.checkup.ui.activity.LoginActivity
import info.selvatec.checkup.ui.activity.MainActivity
import info.selvatec.checkup.ui.activity.PerfilActivity
import info.selvatec.checkup.ui.activity.SettingsActivity
import info.selvatec.checkup.ui.fragment.HomeFragment
import info.selvatec.checkup.ui.fragment.RecyclerFragment
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.REC_TYPE
import me.alexrs.prefs.lib.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import timber.log.Timber
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/** The main screen: drawer header, home tiles and drawer items, the terms dialog and logging out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp") // a phone tall enough to show every drawer item
class MainScreenTest {
    private lateinit var server: ApiServer
    /**
     * This getter runs on every access, so it always uses the application of the current test.
     */
    private val prefs get() = Prefs.with(Host.app)

    @Before fun setUp() { server = Host.server() }

    /**
     * Uprooting every Timber tree means trees planted during one test are gone before the next.
     */
    @After fun tearDown() { server.stop(); Timber.uprootAll() }

    /**
     * Returns the class name of the next queued intent for one of the app's own activities, or
     * null. Each call consumes one intent, so consecutive checks see consecutive starts.
     */
    private fun started() = Host.nextStarted()?.component?.className

    /** Lets the screen's delayed posts (drawer closing, dialogs) run. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Delayed posts run first. The latest dialog must then be a showing AlertDialog whose message
     * is exactly the given string resource.
     */
    private fun dialog(main: MainActivity, message: Int): AlertDialog {
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        return dialog
    }

    /**
     * A new connection is opened on each call. The HTTP status comes back without reading the
     * body, and the connection is then closed.
     */
    private fun status(token: String): Int {
        val c = URL(server.baseUrl() + "professionals").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.responseCode.also { c.disconnect() }
    }

    /** Taps the drawer item, as a finger on the open drawer does. */
    private fun tap(main: MainActivity, item: Int) {
        idle()
        // Flattens the tree depth-first, parent before children, so drawer item views are found
        // however deeply NavigationView nests them.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // Throws NoSuchElementException when no laid-out item view has that id.
        all(main.findViewById(R.id.nav_view)).first { (it as? NavigationMenuItemView)?.itemData?.itemId == item }.performClick()
    }

    /**
     * Parses the stored user JSON and reads tyc as an int. An empty pref makes asJsonObject throw,
     * and a missing tyc fails on the null.
     */
    private fun storedTyc() = JsonParser().parse(prefs.getString(Consts.PREF_USER_DATA, "")).asJsonObject["tyc"].asInt

    @Test
    fun headerShowsUserAndTilesAndDrawerOpenEachScreen() {
        Host.signIn(server, 1)
        val photo = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        // A 40 x 30 PNG is written to disk and put in the profile as a file URI, so the header
        // loads a known image without the network.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo)
        val profile = server.profile(1).apply { addProperty("photo", Uri.fromFile(photo).toString()) }
        prefs.save(Consts.PREF_USER_DATA, profile.toString())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        assertEquals("Ana Rodríguez Gómez", header.findViewById<TextView>(R.id.mTxtUserName).text.trim())
        assertEquals("ana.rodriguez@example.com", header.findViewById<TextView>(R.id.mTxtUserEmail).text)
        val image = header.findViewById<ImageView>(R.id.mImgUserProfile)
        // The photo arrives cropped to a circle: a 30 x 30 square.
        // Picasso batches its results on a delay, so the clock is moved on while waiting.
        Host.waitFor("the photo") { idle(); (image.drawable as? BitmapDrawable)?.bitmap?.width == 30 }

        fun shown() = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(shown() is HomeFragment)
        // Each triple pairs a home tile, the drawer item for the same list and the list type.
        val lists = listOf(Triple(R.id.mLnMensajes, R.id.nav_mensajes, REC_TYPE.MENSAJES),
                Triple(R.id.mLnEncuesta, R.id.nav_encuesta, REC_TYPE.ASSIGNMENTS),
                Triple(R.id.mLnMisResultados, R.id.nav_resultados, REC_TYPE.RESULTS))
        val titles = mapOf(REC_TYPE.MENSAJES to R.string.mensajes, REC_TYPE.ASSIGNMENTS to R.string.encuesta,
                REC_TYPE.RESULTS to R.string.resultados)
        // Checks the fragment's view type, the title, the checked drawer item, and that the list
        // holds at least one row once loaded.
        fun showsList(type: REC_TYPE, item: Int) {
            idle()
            assertEquals(type.mType, (shown() as RecyclerFragment).mViewType)
            assertEquals(main.getString(titles.getValue(type)), main.title)
            assertEquals(item, nav.checkedItem!!.itemId)
            Host.waitFor("the list to load") { idle(); shown()!!.requireView().findViewById<RecyclerView>(R.id.mRecycler).adapter!!.itemCount > 0 }
        }
        // The first pass opens each list from its home tile and returns through the drawer's home
        // item.
        for ((tile, item, type) in lists) {
            shown()!!.requireView().findViewById<View>(tile).performClick()
            showsList(type, item)
            tap(main, R.id.nav_home)
            idle()
            assertTrue(shown() is HomeFragment)
        }
        shown()!!.requireView().findViewById<View>(R.id.mLnAjustes).performClick()
        // Settings opens as its own activity rather than in the container.
        assertEquals(SettingsActivity::class.java.name, started())

        // The second pass reaches the same lists from the drawer alone, without returning home in
        // between.
        for ((_, item, type) in lists) {
            tap(main, item)
            showsList(type, item)
        }
        tap(main, R.id.nav_perfil)
        idle()
        assertEquals(PerfilActivity::class.java.name, started())
        tap(main, R.id.nav_ajustes)
        idle()
        assertEquals(SettingsActivity::class.java.name, started())
    }

    @Test
    fun termsDialogAcceptIsSentAndStoredCancelLogsOut() {
        Host.signIn(server, 2)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { main ->
            val terms = dialog(main, R.string.message_tyc_dialog)
            terms.getButton(Dialog.BUTTON_POSITIVE).performClick()
            // The wait is on the local copy of the profile; the server's tyc is checked only after
            // that.
            Host.waitFor("the accepted terms to be stored") { storedTyc() == 1 }
            assertEquals(1, server.tyc(2))
            assertTrue(!terms.isShowing && !main.isFinishing)
        }

        // After the reset and a new sign-in, the dialog must show again, and the cancel path is
        // tested on it.
        server.reset()
        Host.signIn(server, 2)
        // The token is kept to probe the server after the logout has cleared it locally.
        val token = prefs.getString(Consts.PREF_USER_TOKEN, "")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog(main, R.string.message_tyc_dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(LoginActivity::class.java.name, started())
        assertTrue(main.isFinishing)
        assertEquals("", prefs.getString(Consts.PREF_USER_TOKEN, ""))
        // Polled until the old token is refused with 401.
        Host.waitFor("the server session to end") { status(token) == 401 }
        // Cancelling records no acceptance on the server.
        assertEquals(0, server.tyc(2))
    }

    @Test
    fun logOutFromDrawerClearsSessionHereAndOnServer() {
        Host.signIn(server, 1)
        val token = prefs.getString(Consts.PREF_USER_TOKEN, "")
        // A 200 before logging out shows that the later 401 comes from the logout.
        assertEquals(200, status(token))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main, R.id.nav_cerrar_sesion)
        dialog(main, R.string.message_logout_dialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(LoginActivity::class.java.name, started())
        assertTrue(main.isFinishing)
        assertEquals("", prefs.getString(Consts.PREF_USER_TOKEN, ""))
        assertEquals("", prefs.getString(Consts.PREF_USER_DATA, ""))
        // The success toast shows that the server answered the logout; only then is the token
        // probed once.
        Host.waitFor("the server's reply") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.response_success_logout) }
        assertEquals(401, status(token))
    }
}

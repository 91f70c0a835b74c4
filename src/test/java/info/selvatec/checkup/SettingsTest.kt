/*
 * Drives the settings screen as a user would: it taps preference rows through the fragment's list,
 * answers the dialogs they open, then checks the stored preferences and the activity started next.
 * The tests run under ExitNotingRunner. That runner instruments the settings fragment and sends
 * its System.exit calls to Exit.exit, which only records the status in the "app.exit" system
 * property. The property is cleared before each test, and the default Locale seen when the test
 * instance is built is put back afterwards, because the language change can alter it.
 */
package info.selvatec.checkup

import android.app.TimePickerDialog
import android.content.Intent
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.ListView
import info.selvatec.checkup.ui.activity.MainActivity
import info.selvatec.checkup.ui.activity.SettingsActivity
import info.selvatec.checkup.ui.activity.TyCActivity
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.LocaleManager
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
import org.junit.runners.model.FrameworkMethod
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptor
import org.robolectric.internal.bytecode.MethodRef
import org.robolectric.internal.bytecode.MethodSignature
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.Function
import stubserver.ApiServer
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.time.Duration
import java.util.Locale

/**
 * The language change ends the process with System.exit(0), which would end the test JVM. This
 * runner makes the settings screen's System.exit calls only note their status in the system
 * property "app.exit" (Robolectric intercepts calls in the classes it instruments).
 */
class ExitNotingRunner(test: Class<*>) : RobolectricTestRunner(test) {
    /**
     * Keeps Robolectric's own interceptors and adds Exit to them.
     */
    override fun findInterceptors(): Collection<Interceptor> = super.findInterceptors() + Exit()
    /**
     * Interceptors act only inside instrumented classes, so the settings fragment, where exit is
     * called, must be added to the instrumented set.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(SettingsActivity.SettingsFragment::class.java.name).build()

    class Exit : Interceptor(MethodRef(System::class.java.name, "exit")) {
        // The called-by-reflection path: it passes the first argument as the status and returns
        // null, as exit returns nothing.
        override fun handle(signature: MethodSignature) = Function<Any?, Any?> { _, _, params -> exit(params[0] as Int); null }
        // The invokedynamic path: it binds to the static exit below with the caller's method type,
        // so both paths end in the same method.
        override fun getMethodHandle(methodName: String, type: MethodType): MethodHandle =
                MethodHandles.lookup().findStatic(Exit::class.java, "exit", type)

        companion object {
            // @JvmStatic makes this a real static method, which findStatic needs, and the status
            // is stored as text, so exit(0) leaves "0".
            @JvmStatic fun exit(status: Int) { System.setProperty("app.exit", "$status") }
        }
    }
}

@RunWith(ExitNotingRunner::class)
class SettingsTest {
    private lateinit var server: ApiServer
    private val locale = Locale.getDefault()

    @Before fun start() { server = Host.server(); System.clearProperty("app.exit") }
    @After fun stop() { server.stop(); Locale.setDefault(locale) }

    /**
     * setup() takes the activity through create, start and resume, so the preference list is
     * built.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** Taps the row of the preference with this key, as the user does. */
    private fun SettingsActivity.tap(key: String) {
        val fragment = fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // as? skips list items that are not Preferences, and first() fails the test if no row has
        // the key.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        list.performItemClick(null, row, row.toLong())
        // Running the main looper lets the click's dialog or started activity appear before the
        // caller looks for it.
        shadowOf(mainLooper).idle()
    }

    private fun setTime(a: SettingsActivity, key: String, hour: Int, minute: Int) {
        a.tap(key)
        // The cast fails unless the tapped row opened a time picker.
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        d.updateTime(hour, minute)
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun choosingEnglishSavesItAndRestartsTheAppInEnglish() {
        Host.signIn(server, 1)
        open().tap("pref_language")
        // Item 1 of the language list is English, as the stored "en" below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Host.app.mainLooper).idle()
        assertEquals("en", LocaleManager.getLanguage(Host.app))
        assertEquals("the process ends", "0", System.getProperty("app.exit"))
        val restart = shadowOf(Host.app).peekNextStartedActivity()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Masking keeps only these two flags, so any other flags on the restart intent do not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        val main = Host.followStarted()!!
        // The restarted main screen already uses English strings.
        assertEquals("Home", main.title.toString())
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(300))  // the home tiles come after 200 ms
        assertTrue(Host.texts(main.window.decorView).containsAll(listOf("Surveys", "Settings")))
    }

    @Test fun quietHoursSwitchAndTimesAreStored() {
        val a = open()
        a.tap("alert_restriction")
        // The switch starts off, so one tap turns it on.
        assertTrue(Prefs.with(a).getBoolean(Consts.PREF_ALERT_RESTRICTION, false))
        setTime(a, "pref_hora_inicio", 21, 30)
        setTime(a, "pref_hora_fin", 7, 5)
        // Times are stored as "hour,minute" with no padding, so 7:05 is stored as "7,5".
        assertEquals("21,30", Prefs.with(a).getString(Consts.PREF_ALERT_START_TIME, ""))
        assertEquals("7,5", Prefs.with(a).getString(Consts.PREF_ALERT_END_TIME, ""))
        // The start time's dialog opens again at the stored time.
        a.tap("pref_hora_inicio")
        val d = shadowOf(ShadowDialog.getLatestDialog() as TimePickerDialog)
        assertEquals(listOf(21, 30), listOf(d.hourOfDay, d.minute))
    }

    @Test fun termsAndConditionsOpenTheirScreen() {
        open().tap("pref_tyc")
        val tyc = Host.followStarted()!!
        // The started activity is followed and must be the terms screen showing its full text.
        assertTrue(tyc is TyCActivity)
        assertTrue(Host.texts(tyc.window.decorView).contains(tyc.getString(R.string.tyc_text)))
    }
}

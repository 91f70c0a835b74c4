/*
 * Drives the surveys list, reached through the main screen's drawer, and the survey detail,
 * checking the screens against the local survey table. The internal helpers are shared with other
 * tests. openSurveys opens the list and waits until the given number of rows are laid out. settle
 * advances the main looper by 50 ms on each poll, so delayed posts run while it waits. tapSurvey
 * clicks a row by its text, and storedSurveys reads the table as assignment id to status. Each
 * test signs in user 1 against a fresh server before it runs.
 */
package info.selvatec.checkup

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.ui.activity.EncuestaDetailActivity
import info.selvatec.checkup.ui.activity.MainActivity
import info.selvatec.checkup.ui.activity.ResultadosActivity
import info.selvatec.checkup.ui.activity.SurveyActivity
import info.selvatec.checkup.utils.Consts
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
import java.time.Duration

/** Opens the surveys list from the drawer, as the user does, and waits for [count] rows. */
internal fun openSurveys(count: Int): RecyclerView {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Fires the drawer's surveys item as a tap would; the 300 ms idle lets the list screen it
    // opens appear.
    main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_encuesta, 0)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    val list = main.findViewById<RecyclerView>(R.id.mRecycler)
    // Both the adapter count and the attached children must match, so every row is laid out before
    // tests read them.
    settle("$count surveys listed") { list.isShown && list.adapter?.itemCount == count && list.childCount == count }
    return list
}

/** Host.waitFor that also lets the app's delayed posts come due. */
internal fun settle(what: String, condition: () -> Boolean) =
        Host.waitFor(what) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

/** The row showing [name], tapped. */
internal fun tapSurvey(list: RecyclerView, name: String) {
    (0 until list.childCount).map { list.getChildAt(it) }.first { name in Host.texts(it) }.performClick()
}

/** Stored survey rows: assignment id to status. */
internal fun storedSurveys(): Map<Int, String> =
        DbHelper(Host.app).readableDatabase.rawQuery("SELECT assignment_id, survey_status FROM survey", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) to c.getString(1) else null }.toMap()
        }

@RunWith(RobolectricTestRunner::class)
class SurveysTest {
    private lateinit var server: ApiServer

    /**
     * Signing in user 1 first gives the list three assignments to show.
     */
    @Before fun setUp() { server = Host.server(); Host.signIn(server, 1) }
    @After fun tearDown() = server.stop()

    @Test
    fun listShowsStoredAssignmentsAndRefreshDropsUnassigned() {
        val list = openSurveys(3)
        val rows = (0 until 3).map { Host.texts(list.getChildAt(it)) }
        assertTrue(rows.toString(), listOf("Presión arterial", "Jorge Ramírez - IPS Salud Integral") in rows)
        assertTrue(rows.toString(), listOf("Síntomas", "Marta Castro - IPS Salud Integral") in rows)
        // Every listed assignment is stored as pending before anything is opened.
        assertEquals(mapOf(101 to "pending", 102 to "pending", 103 to "pending"), storedSurveys())

        // The server stops assigning 102, so the next refresh should drop it.
        server.unassign(102)
        // Pulling the list down ends in the layout's refresh listener.
        val swipe = list.parent as SwipeRefreshLayout
        // The pull gesture ends by calling the layout's private mListener, so the test reads it by
        // reflection and calls onRefresh directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Waits until 102 has left the table and the adapter no longer holds three rows.
        settle("the unassigned survey to go") { 102 !in storedSurveys() && list.adapter?.itemCount != 3 }
        // The list must not take rows twice from reloads that come a little later.
        repeat(20) { settle("late reloads") { Thread.sleep(30); true } }
        // The first text of each remaining row is the survey name, in list order.
        assertEquals(listOf("Presión arterial", "Peso y glucosa"), (0 until list.childCount).map { Host.texts(list.getChildAt(it))[0] })
        assertEquals(setOf(101, 103), storedSurveys().keys)
    }

    @Test
    fun detailShowsAssignmentAndOpensResultsAndAnswering() {
        tapSurvey(openSurveys(3), "Síntomas")
        // Rotated once on the way: the detail is the same.
        val detail = Robolectric.buildActivity(EncuestaDetailActivity::class.java, Host.nextStarted()).setup().recreate().get()
        val texts = Host.texts(detail.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Síntomas", "IPS Salud Integral", "Marta Castro",
                "Seguimiento diario de síntomas.")))

        detail.findViewById<View>(R.id.mBtnResultados).performClick()
        val results = shadowOf(Host.app).nextStartedActivity
        assertEquals(ResultadosActivity::class.java.name, results.component!!.className)
        // The results intent carries the whole assignment, 102, under DATA_DETAIL.
        assertEquals(102, (results.getSerializableExtra(Consts.DATA_DETAIL) as Assignments).id)

        detail.findViewById<View>(R.id.mBtnResponder).performClick()
        val survey = Host.followStarted() as SurveyActivity
        // Opening the survey finishes the detail screen.
        assertTrue(detail.isFinishing)
        assertEquals("Síntomas", survey.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        assertEquals("¿Cómo se siente hoy?", survey.findViewById<android.widget.TextView>(R.id.mTxtPregunta).text)
        // Opening the survey moves its stored status from pending to in_progress.
        assertEquals("in_progress", storedSurveys()[102])
    }
}

/*
 * Robolectric tests of the professionals screen and the DAOs behind it, each run against a stub
 * API server that is started before the test and stopped after it. Tests sign a user in, then
 * either drive MainActivity or call DaoProfesionals and DaoSurvey directly. Results are read from
 * the views or from the cursors the DAOs' query observables emit, and the column helper turns
 * those cursors into plain int lists for assertions. Rows and views that appear only after
 * asynchronous work are polled with Host.waitFor rather than expected at once.
 */
package info.selvatec.checkup

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.squareup.sqlbrite.QueryObservable
import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.data.dao.DaoProfesionals
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.ui.activity.ChatActivity
import info.selvatec.checkup.ui.activity.MainActivity
import info.selvatec.checkup.utils.Consts
import me.alexrs.prefs.lib.Prefs
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Recreated for every test, so no test sees state a previous test left on the server.
     */
    lateinit var server: ApiServer

    @Before fun start() { server = Host.server() }
    @After fun stop() { server.stop() }

    /**
     * Blocks for the observable's first emission, runs that query and reads the named column from
     * each row in cursor order; `use` closes the cursor afterwards. The sequence ends when
     * moveToNext returns false, so rows with profesional_id 12 then 11 give [12, 11], which is why
     * some callers sort the result. A null query or a null cursor throws at the `!!`.
     */
    private fun column(query: QueryObservable?, name: String): List<Int> = query!!.toBlocking().first().run()!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getInt(c.getColumnIndex(name)) else null }.toList()
    }

    @Test
    fun professionalsListShowsTheProfessionalsAndOpensTheirChat() {
        // Signed in before the activity is built, so MainActivity loads user 1's professionals
        // from the server.
        Host.signIn(server, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the home tiles come after 200 ms
        main.findViewById<View>(R.id.mLnMensajes).performClick()
        // A lambda rather than a value, so each check looks the RecyclerView up again in the
        // current layout.
        val list = { main.findViewById<RecyclerView>(R.id.mRecycler) }
        // The list fills only after the server reply arrives, so this polls until two rows are
        // bound; a missing view counts as zero rows.
        Host.waitFor("the professionals") { list()?.childCount ?: 0 == 2 }
        // Each row contributes two texts, the name and then the institution, so two professionals
        // give four strings in row order.
        assertEquals(listOf("Jorge Luis Ramírez Soto", "IPS Salud Integral", "Marta Elena Castro Vega", "IPS Salud Integral"), Host.texts(list()))
        // Sorted because the DAO's row order isn't part of the check; both professionals must also
        // have been stored on the phone by loading the list.
        assertEquals(listOf(11, 12), column(DaoProfesionals(Host.app).getProfesionals(), "profesional_id").sorted())

        // Tapping the first row must start ChatActivity with that professional, whose id is 11, as
        // a Serializable extra.
        list().getChildAt(0).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertEquals(11, (started.getSerializableExtra(Consts.DATA_PROFESSIONAL) as Professionals).patient_entity_professional_id)

        // Back on the list with the server gone, the professionals come from the phone.
        server.stop()
        // Pausing and resuming reloads the list. With the server stopped, the two rows must come
        // from the local table and the error layout must stay hidden.
        controller.pause().resume()
        Host.waitFor("the list again") { list().visibility == View.VISIBLE && list().childCount == 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.mLinearError).visibility)

        // Turned with the list open, the restored list shows its rows again.
        controller.recreate()
        // recreate replaces the activity, so the view is looked up through controller.get() and
        // not through the old main reference.
        Host.waitFor("the list after turning") { controller.get().findViewById<RecyclerView>(R.id.mRecycler)?.childCount ?: 0 == 2 }
    }

    @Test
    fun aProfessionalStoredByTwoRepliesAtOnceIsStoredOnce() {
        Host.signIn(server, 1)
        val jorge = professional(server, 1, 11)
        // Twenty rounds give two concurrent inserts of the same professional many chances to race.
        repeat(20) { // first visits, each on a fresh table
            // Emptying the table at the start of each round makes every round a first insert.
            DbHelper(Host.app).writableDatabase.delete("profesional", null, null)
            // A first visit loads the list twice, and each reply stores the professionals through its own DAO.
            DaoProfesionals(Host.app).addProfesional(jorge)
            DaoProfesionals(Host.app).addProfesional(jorge)
            // Waits for the first row, then sleeps 100 ms so that a slower second insert would
            // have landed before the rows are counted.
            Host.waitFor("the professional stored") { rows("SELECT 1 FROM profesional").isNotEmpty() }
            Thread.sleep(100)
            // Exactly one row, with id 11, may remain after both inserts.
            assertEquals(listOf("11"), rows("SELECT profesional_id FROM profesional"))
        }
    }

    @Test
    fun aStoredProfessionalLeavesNoQueryRunning() {
        Host.signIn(server, 1)
        rows("SELECT 1") // the database exists already, as after login
        val dao = DaoProfesionals(Host.app)
        dao.addProfesional(professional(server, 1, 11))
        Host.waitFor("the professional stored") { rows("SELECT 1 FROM profesional").isNotEmpty() }
        // A later change to the table runs no earlier query again, so nothing is stored back.
        dao.mDbObservable!!.executeAndTrigger("profesional", "DELETE FROM profesional")
        // The 300 ms pause gives any query rerun by that trigger time to write; the table must
        // still be empty afterwards.
        Thread.sleep(300)
        assertEquals(listOf<String>(), rows("SELECT 1 FROM profesional"))
    }

    @Test
    fun daosReturnOnlyTheCurrentUsersRows() {
        rows("SELECT 1") // the database exists already, as after login
        // Each entry is destructured as user id, professional id, survey id and assignment id.
        // Saving a user's profile under PREF_USER_DATA makes that user current before their rows
        // are stored.
        for ((user, professional, survey, assignment) in listOf(listOf(1, 11, 10, 101), listOf(2, 21, 11, 201))) {
            Prefs.with(Host.app).save(Consts.PREF_USER_DATA, server.profile(user).toString())
            DaoProfesionals(Host.app).addProfesional(professional(server, user, professional))
            storeSurvey(survey, assignment, Consts.LOCAL_STATE_PEND)
        }
        // Waits until both professionals are in the table, whichever user they belong to.
        Host.waitFor("both professionals stored") { rows("SELECT * FROM profesional").size == 2 }

        // User 2 is still current after the loop, so only professional 21 comes back even though
        // the table holds both rows.
        assertEquals(listOf(21), column(DaoProfesionals(Host.app).getProfesionals(), "profesional_id"))
        // Called with 11, user 1's professional id, while user 2 is current, the query returns
        // nothing.
        assertEquals(listOf<Int>(), column(DaoProfesionals(Host.app).getProfesionals(11), "profesional_id"))
        assertEquals(listOf(201), column(DaoSurvey(Host.app).getSurveys(), "assignment_id"))
        // Switching the saved profile back to user 1 changes what the same queries return, with
        // nothing stored again.
        Prefs.with(Host.app).save(Consts.PREF_USER_DATA, server.profile(1).toString())
        assertEquals(listOf(11), column(DaoProfesionals(Host.app).getProfesionals(), "profesional_id"))
        assertEquals(listOf(101), column(DaoSurvey(Host.app).getSurveys(), "assignment_id"))
    }
}

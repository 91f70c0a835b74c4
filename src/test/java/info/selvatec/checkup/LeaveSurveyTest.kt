/*
 * Robolectric test of leaving a survey part-way through, with user 1 signed in against a fresh
 * ApiServer. After two questions are answered, the exit dialog is reached by a back press and by
 * the toolbar's button. Keeping on leaves the screen open. Saving lets a reopened survey resume at
 * the saved question with its answer. Discarding leaves the stored status pending, and the next
 * opening starts empty.
 */
package info.selvatec.checkup

import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import info.selvatec.checkup.ui.activity.SurveyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class LeaveSurveyTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = Host.server(); Host.signIn(server, 1) }
    @After fun tearDown() = server.stop()

    /** Picks an entry of the exit dialog: 0 save and leave, 1 discard and leave, 2 keep answering. */
    private fun exitWith(option: Int) = latestDialog().listView.performItemClick(null, option, option.toLong())

    /**
     * This reuses the finished activity's intent, so the reopened screen gets the same extras.
     */
    private fun reopen(survey: SurveyActivity) = Robolectric.buildActivity(SurveyActivity::class.java, survey.intent).setup().get()

    @Test
    fun leavingHalfDoneSavesToResumeLaterOrDiscards() {
        val survey = startSurvey("Síntomas")
        survey.fill("Regular"); survey.next()
        survey.choose(0); survey.next()
        survey.onBackPressed()
        exitWith(2)
        assertFalse(survey.isFinishing)
        // The only ImageButton under the toolbar opens the same exit dialog as a back press.
        views(survey.findViewById<Toolbar>(R.id.toolbar)).filterIsInstance<ImageButton>().single().performClick()
        exitWith(0)
        assertTrue(survey.isFinishing)

        val resumed = reopen(survey)
        assertEquals("Intensidad del dolor (0 a 10)", resumed.question())
        resumed.stepper.backButton.performClick()
        assertEquals("¿Tiene dolor?", resumed.question())
        // The earlier choice survives the resume: the first list option is still checked.
        assertEquals(0, views(resumed.step().requireView()).filterIsInstance<ListView>().single().checkedItemPosition)
        resumed.onBackPressed()
        exitWith(1)
        assertTrue(resumed.isFinishing)
        // Discarding keeps survey 102 stored as pending.
        assertEquals("pending", storedSurveys()[102])

        val fresh = reopen(resumed)
        assertEquals("¿Cómo se siente hoy?", fresh.question())
        assertEquals("", views(fresh.step().requireView()).filterIsInstance<EditText>().single().text.toString())
    }
}

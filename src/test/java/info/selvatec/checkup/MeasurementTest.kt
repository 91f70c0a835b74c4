package info.selvatec.checkup

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.DatePicker
import android.widget.EditText
import com.stepstone.stepper.StepperLayout
import info.selvatec.checkup.SurveySteps.assignment
import info.selvatec.checkup.SurveySteps.dialogTexts
import info.selvatec.checkup.SurveySteps.press
import info.selvatec.checkup.SurveySteps.views
import info.selvatec.checkup.data.dao.DaoMeasurement
import info.selvatec.checkup.ui.activity.MeasurementActivity
import info.selvatec.checkup.ui.activity.SurveyActivity
import info.selvatec.checkup.utils.Consts
import org.json.JSONObject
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
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private lateinit var server: ApiServer

    @Before fun setUp() {
        server = Host.server()
        Host.signIn(server, 1)
    }

    @After fun tearDown() = server.stop()

    /** The measuring app's answer, as it opens this app again. */
    private fun answer(status: String) = Intent(Intent.ACTION_VIEW, Uri.parse("checkup://measurement").buildUpon()
            .appendQueryParameter("status", status)
            .appendQueryParameter("result", """[{"sys":128,"dia":84,"heartRate":70,"arrhythmia":false}]""").build())

    /**
     * Consumes one queued intent, system ones included, unlike Host.nextStarted, which skips them.
     */
    private fun nextStarted() = shadowOf(Host.app).nextStartedActivity

    /**
     * Consumes the queued intent while checking it, so every retry must queue a new one.
     */
    private fun assertOpensMeasuringApp() = with(nextStarted()) {
        assertEquals(Intent.ACTION_VIEW, action)
        assertEquals("ihealth-layer", data!!.scheme)
        assertEquals("ACTION_ADD_MEASURE", data!!.getQueryParameter("cmd"))
    }

    @Test fun aMeasurementFromTheMeasuringAppFillsTheSurvey() {
        val intent = Intent(Host.app, SurveyActivity::class.java).putExtra(Consts.DATA_ASSIGNMENT, assignment(server, 1, 101))
        val first = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        // This assignment's survey opens with the measurement dialog, and press() answers it.
        assertTrue(dialogTexts().contains(Host.app.getString(R.string.layered_measure_title)))
        press()
        // The intent the survey queued starts MeasurementActivity, which queues the measuring
        // app's intent and finishes at once.
        val measuring = Robolectric.buildActivity(MeasurementActivity::class.java, nextStarted()).setup().get()
        assertOpensMeasuringApp()
        assertTrue(measuring.isFinishing)

        // A new MeasurementActivity receives the success answer, as when the measuring app opens
        // this app again.
        Robolectric.buildActivity(MeasurementActivity::class.java, answer("SUCCESS")).setup()
        assertTrue(first.isFinishing)
        DaoMeasurement(Host.app).getData(101).use {
            assertTrue(it.moveToFirst())
            // The stored row is read by assignment id, and its sys of 128 matches the result in
            // the answer.
            assertEquals(128, JSONObject(it.getString(it.getColumnIndex("measurement_data"))).getInt("sys"))
        }
        // The survey restarted after the measurement is taken from the started-activity queue and
        // launched.
        val survey = Host.followStarted() as SurveyActivity
        assertEquals("128", views(survey.findViewById<StepperLayout>(R.id.stepperLayout), EditText::class.java)[0].text.toString())
        // The date, the one question the measurement does not fill, keeps the answer given to it.
        repeat(4) { survey.next() }
        // updateDate takes a zero-based month, so month 1 is the second month, as the expected
        // answer shows.
        views(survey.step().requireView(), DatePicker::class.java).single().updateDate(2024, 1, 28)
        survey.next()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("2024-02-28", survey.onQuestionAlreadyResponded(4))
    }

    @Test fun aMeasurementWithNoSavedAssignmentOnlyCloses() {
        val measuring = Robolectric.buildActivity(MeasurementActivity::class.java, answer("SUCCESS")).setup().get()
        assertTrue(measuring.isFinishing)
        // With no assignment saved, nothing is queued to start.
        assertNull(nextStarted())
    }

    @Test fun cancelledFailedAndMissingMeasurementsEachShowTheirDialog() {
        // CANCEL and CANCELED both lead to the cancel title.
        for ((status, title) in listOf("CANCEL" to R.string.layered_measure_cancel_title,
                "CANCELED" to R.string.layered_measure_cancel_title, "FAILURE" to R.string.layered_measure_failure_title)) {
            Robolectric.buildActivity(MeasurementActivity::class.java, answer(status)).setup()
            assertTrue(status, dialogTexts().contains(Host.app.getString(title)))
            press() // try again
            assertOpensMeasuringApp()
        }
        // With checks on, starting an intent that no activity handles throws
        // ActivityNotFoundException, as on a device without the measuring app.
        shadowOf(Host.app).checkActivities(true)
        Robolectric.buildActivity(MeasurementActivity::class.java).setup()
        // A plain launch now reports that the measuring app is not installed.
        assertTrue(dialogTexts().contains(Host.app.getString(R.string.layered_not_installed)))
    }
}

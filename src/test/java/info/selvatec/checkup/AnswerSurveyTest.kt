/*
 * Drives the survey screens under Robolectric against an ApiServer, as a user would. startSurvey
 * opens a survey through the list and detail screens, and the SurveyActivity extensions read and
 * fill the current stepper step. Each test signs in on a new server in setUp and stops it in
 * tearDown. It then checks what reached the server, keyed by assignment and question id, which
 * reminders were scheduled and how the stepper moves. Results that arrive asynchronously are
 * checked through settle.
 */
package info.selvatec.checkup

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.stepstone.stepper.StepperLayout
import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.ui.activity.EncuestaDetailActivity
import info.selvatec.checkup.ui.activity.SurveyActivity
import info.selvatec.checkup.ui.fragment.StepFragment
import info.selvatec.checkup.ui.view.CustomView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import java.io.File

/** Opens the survey from the list and its detail screen's answer button, as the user does. */
internal fun startSurvey(name: String): SurveyActivity {
    tapSurvey(openSurveys(3), name)
    (Host.followStarted() as EncuestaDetailActivity).findViewById<View>(R.id.mBtnResponder).performClick()
    // The cast fails the test if the answer button does not start SurveyActivity.
    return Host.followStarted() as SurveyActivity
}

internal val SurveyActivity.stepper: StepperLayout get() = findViewById(R.id.stepperLayout)
internal fun SurveyActivity.step() =
        supportFragmentManager.findFragmentByTag("stepper:step:${stepper.currentStepPosition}") as StepFragment
internal fun SurveyActivity.question() = step().requireView().findViewById<TextView>(R.id.mTxtPregunta).text.toString()
/**
 * Flattens the view tree depth-first, with each parent before its children, so inputs come out in
 * layout order.
 */
internal fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
internal fun SurveyActivity.fill(vararg texts: String) =
        views(step().requireView()).filterIsInstance<EditText>().zip(texts).forEach { (edit, text) -> edit.setText(text) }
/**
 * single fails unless the step has exactly one list. Rows are clicked in turn, so choose(0, 1)
 * selects two rows.
 */
internal fun SurveyActivity.choose(vararg rows: Int) = views(step().requireView()).filterIsInstance<ListView>().single()
        .let { list -> rows.forEach { list.performItemClick(null, it, it.toLong()) } }
internal fun SurveyActivity.next() {
    (if (stepper.nextButton.visibility == View.VISIBLE) stepper.nextButton else stepper.completeButton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
internal fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

@RunWith(RobolectricTestRunner::class)
class AnswerSurveyTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = Host.server(); Host.signIn(server, 1) }
    @After fun tearDown() = server.stop()

    /**
     * Maps question id to the sent value for one assignment. If a question is sent twice, its last
     * value wins.
     */
    private fun sent(assignment: Int) = server.answers().filter { it.assignmentId == assignment }.associate { it.questionId to it.value }

    /** Answers the photo step with a picture picked in the gallery. */
    private fun pickPhoto(survey: SurveyActivity) {
        // Granted up front so the picker opens without a permission prompt.
        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picture = File(Host.app.filesDir, "herida.jpg")
        // Writes a real 64x48 JPEG so the app has a file to compress and upload.
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Robolectric.setupContentProvider(Gallery::class.java, "media").path = picture.path
        survey.step().requireView().findViewById<View>(R.id.mBtnTakePic).performClick()
        latestDialog().listView.performItemClick(null, 0, 0)
        // Takes started activities one at a time until it finds the pick intent. If none matches,
        // the sequence ends on null and first throws.
        val pick = generateSequence { shadowOf(survey).nextStartedActivityForResult?.intent }.first { it.action == Intent.ACTION_PICK }
        shadowOf(survey).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
    }

    /** The phone's media store, which knows the picked picture's file. */
    class Gallery : ContentProvider() {
        /**
         * Set by pickPhoto before the app runs its query.
         */
        var path = ""
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(columns).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun answeringSendsEveryAnswerWithThePhotoAndSchedulesReminders() {
        val survey = startSurvey("Síntomas")
        survey.step().requireView().findViewById<View>(R.id.mImgButtonSpeak).performClick()
        // The speak button reads the question aloud, and the shadow records the last spoken text.
        assertEquals("¿Cómo se siente hoy?", shadowOf(survey.step().mTTS).lastSpokenText)
        survey.fill("Con algo de dolor"); survey.next()
        survey.choose(0); survey.next()
        survey.fill("6"); survey.next()
        survey.choose(0, 1); survey.next()
        assertEquals("Foto de la herida", survey.question())
        pickPhoto(survey)
        survey.next()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // All five answers of assignment 102 must arrive. The photo answer must be the one URL the
        // server gave for the upload.
        settle("the answers to be sent") { sent(102).size == 5 }
        val photo = server.uploadUrls().single()
        assertTrue(server.upload(photo)!!.isNotEmpty())
        // Shows the sent format: a single choice sends its option id, a multiple choice sends its
        // ids joined by a comma, and the photo sends its uploaded URL.
        assertEquals(mapOf(111 to "Con algo de dolor", 112 to "1121", 113 to "6", 114 to "1141,1142", 115 to photo), sent(102))

        val alarms = shadowOf(survey.getSystemService(AlarmManager::class.java))
        // The interval reminder, and the one tied to question 113 (answered) on days 1 and 15.
        settle("the reminders") { alarms.scheduledAlarms.size == 3 && survey.isFinishing }
        // Once the answers are sent, the survey row must record a last-completed time.
        DbHelper(Host.app).readableDatabase.rawQuery("SELECT survey_last_completed FROM survey WHERE assignment_id = 102", null)
                .use { assertTrue(it.moveToFirst()); assertNotNull(it.getString(0)) }
    }

    @Test
    fun twoValuesAndDateAreSentWhenTheChosenOptionEndsTheSurvey() {
        val survey = startSurvey("Peso y glucosa")
        survey.fill("82.5"); survey.next()
        // A step with two inputs, whose values are sent joined by a comma.
        survey.fill("98", "140"); survey.next()
        // DatePicker months start at 0, so month 1 is February, as the expected value below shows.
        views(survey.step().requireView()).filterIsInstance<DatePicker>().single().updateDate(2024, 1, 28)
        survey.next()
        survey.choose(0); survey.next()
        val confirm = latestDialog()
        assertTrue(Host.texts(confirm.window!!.decorView).contains(Host.app.getString(R.string.send_survey_confirm_message)))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle("the answers to be sent") { sent(103).isNotEmpty() }
        assertEquals(mapOf(121 to "82.5", 122 to "98,140", 123 to "2024-02-28", 124 to "1241"), sent(103))
    }

    @Test
    fun emptyAnswerIsRefusedAndTheChosenOptionPicksTheNextStep() {
        val survey = startSurvey("Síntomas")
        survey.next()
        // Next with nothing typed stays on the same step and shows the no-answer toast.
        assertEquals(Host.app.getString(R.string.error_no_answer), ShadowToast.getTextOfLatestToast())
        assertEquals("¿Cómo se siente hoy?", survey.question())
        val tts = survey.step().mTTS
        survey.fill("Bien"); survey.next()
        // Leaving a step must shut down that step's speech engine.
        assertTrue("the left step's speech engine is shut down", shadowOf(tts).isShutdown)
        // Option 1 jumps to the symptoms step. Back then returns to the choice question, where
        // option 0 leads to the pain intensity step instead.
        survey.choose(1); survey.next()
        assertEquals("Síntomas de hoy", survey.question())
        survey.stepper.backButton.performClick()
        assertEquals("¿Tiene dolor?", survey.question())
        survey.choose(0); survey.next()
        assertEquals("Intensidad del dolor (0 a 10)", survey.question())
    }

    @Test
    fun inputsBuiltByOneCustomViewKeepTheirOwnLayout() {
        val views = CustomView(ContextThemeWrapper(Host.app, R.style.AppTheme))
        val input = views.createInput(InputType.TYPE_CLASS_TEXT)
        views.createDateInput(DatePicker.OnDateChangedListener { _, _, _, _ -> })
        // -1 is LinearLayout's unset gravity. The input must keep its own margins after the same
        // CustomView has also built a date input.
        assertEquals(listOf(20, 50, -1), (input.layoutParams as LinearLayout.LayoutParams).run { listOf(leftMargin, topMargin, gravity) })
    }
}

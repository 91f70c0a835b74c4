package info.selvatec.checkup

import android.content.ContentValues
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.stepstone.stepper.StepperLayout
import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.data.dao.DaoAlarms
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.SurveyRestoreData
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.activity.SurveyActivity
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.retrofit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Steps the survey, queue, reminder and measurement tests share. */
object SurveySteps {
    /** The user's assignment as the server sends it, with the key of the answers it will collect. */
    fun served(server: ApiServer, userId: Int, id: Int): Assignments {
        val api = retrofit(token = server.issueToken(userId)).create(Api::class.java)
        val a = api.getAssignments().blockingFirst().assignments.first { it.id == id }
        a.survey.current_survey = UUID.randomUUID().toString()
        return a
    }

    /** The user's assignment as the server sends it, stored on the phone as the survey list stores it. */
    fun assignment(server: ApiServer, userId: Int, id: Int): Assignments {
        val a = served(server, userId, id)
        a.survey.localState = Consts.LOCAL_STATE_PEND
        DaoSurvey(Host.app).addSurvey(ContentValues().apply {
            put("survey_status", a.survey.localState); put("survey_id", a.survey_id); put("assignment_id", a.id)
            put("survey_data", Gson().toJson(a)); put("survey_current_responses", a.survey.current_survey)
        })
        return a
    }

    /** Schedules the assignment's reminders as sending it does, with the questions at these indexes answered. */
    fun schedule(a: Assignments, vararg answered: Int): List<TaskAlarm> {
        val data = answered.mapTo(ArrayList()) { SurveyRestoreData.SurveyData(it, "5", "2026-01-01 10:00:00") }
        SurveyActivity.ScheduleTaskAsync(a, Host.app, data, false).execute().get(10, TimeUnit.SECONDS)
        return DaoAlarms(Host.app).getAlarms(a.id) ?: emptyList()
    }

    /** Fills the shown step's inputs (or picks an option) and presses Next / Complete. */
    fun answer(stepper: StepperLayout, vararg values: String, option: Int = -1) {
        views(stepper, EditText::class.java).zip(values).forEach { (edit, value) -> edit.setText(value) }
        if (option >= 0) views(stepper, ListView::class.java)[0].performItemClick(null, option, 0)
        (if (stepper.nextButton.visibility == View.VISIBLE) stepper.nextButton else stepper.completeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> views(v: View, type: Class<T>): List<T> = (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    /** The dialog on screen, with its texts; [press] clicks one of its buttons. */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogTexts(): List<String> = Host.texts(dialog().window!!.decorView)
    fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun online(on: Boolean) {
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.forEach {
            shadowOf(cm.getNetworkInfo(it)).setConnectionStatus(if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        }
    }

    /** The answer queue as "user:status" rows. */
    fun queue(): List<String> = DbHelper(Host.app).readableDatabase
            .rawQuery("SELECT data_user_id, data_status FROM data_enqueue ORDER BY _id", null).use { c ->
                generateSequence { if (c.moveToNext()) "${c.getInt(0)}:${c.getString(1)}" else null }.toList()
            }
}

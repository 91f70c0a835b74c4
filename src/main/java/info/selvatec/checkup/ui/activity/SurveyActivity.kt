/*
 * Runs one assignment's survey as a stepper of questions and either submits the answers or saves
 * them to resume later. onCreate reads the assignment from the intent and builds the step adapter.
 * It then reloads any saved progress file from the CheckUp folder and asks SurveyPresenter for
 * measurement data when the assignment lists measurements. onResponse stores each answer against
 * the step on screen and jumps to the question named by question_child; a child of 0 or less opens
 * the send dialog. After sending, the survey's stored record decides whether ScheduleTaskAsync
 * sets alarms or cancels them, and the progress file is deleted.
 */
package info.selvatec.checkup.ui.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoAlarms
import info.selvatec.checkup.data.dao.DaoMeasurement
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Alarms
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Questions
import info.selvatec.checkup.model.SurveyRestoreData
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.service.AlarmReceiver
import info.selvatec.checkup.ui.activity.survey.ResponseListener
import info.selvatec.checkup.ui.activity.survey.SurveyStepAdapter
import info.selvatec.checkup.ui.presenter.SurveyPresenter
import info.selvatec.checkup.ui.view.SurveyView
import info.selvatec.checkup.utils.Consts.Companion.ALARM_INTERVAL_DAYS
import info.selvatec.checkup.utils.Consts.Companion.ALARM_INTERVAL_HOURS
import info.selvatec.checkup.utils.Consts.Companion.ALARM_TYPE_DIAS_MES
import info.selvatec.checkup.utils.Consts.Companion.ALARM_TYPE_DIAS_SEMANA
import info.selvatec.checkup.utils.Consts.Companion.ALARM_TYPE_INTERVALOS
import info.selvatec.checkup.utils.Consts.Companion.DATA_ASSIGNMENT
import info.selvatec.checkup.utils.Consts.Companion.DATA_IS_FROM_ALARM
import info.selvatec.checkup.utils.Consts.Companion.DATA_MEASUREMENT
import info.selvatec.checkup.utils.Consts.Companion.LOCAL_STATE_PEND
import info.selvatec.checkup.utils.Consts.Companion.QUESTION_TYPE_ONLY_ANSWER
import info.selvatec.checkup.utils.Consts.Companion.SHOW_SURVEYS
import info.selvatec.checkup.utils.HASH
import info.selvatec.checkup.utils.alert
import info.selvatec.checkup.utils.currentDate
import info.selvatec.checkup.utils.getCurrentUser

import io.fabric.sdk.android.Fabric

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Calendar
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_survey.*

import org.json.JSONObject

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Implements the stepper callbacks, the per-question ResponseListener and SurveyView, which
 * receives the measurement result.
 */
class SurveyActivity : BaseActivity(), StepperLayout.StepperListener, ResponseListener, SurveyView {

    /**
     * Snapshot written to and read from the progress file. It is null until a file is restored or
     * the survey is sent or saved.
     */
    private var restorationData: SurveyRestoreData? = null
    /**
     * Path of visited step indexes in visiting order, where last() is the step on screen.
     * onStepSelected pushes new indexes and onPreviousQuestionPressed pops one, so most methods
     * here need the path to be non-empty.
     */
    private var currentPosition: ArrayList<Int> = arrayListOf()
    /**
     * Holds one entry per answered step, keyed by step index rather than question id; onResponse
     * updates an existing entry instead of adding a second one.
     */
    private var responsesData: ArrayList<SurveyRestoreData.SurveyData> = arrayListOf()
    /**
     * Folder on external storage that holds one progress file per survey run, each named by the
     * survey's current_survey.
     */
    val checkUpFolder = File(Environment.getExternalStorageDirectory().toString() + File.separator + "CheckUp")
    private var mAssigment: Assignments? = null

    val daoSurvey by lazy { DaoSurvey(this) }
    /**
     * Replaced in getRestorationData when the survey has no current_survey, where it becomes that
     * name; createSurveyTask also passes it to deleteRestoration.
     */
    var mUniqueId: UUID = UUID.randomUUID()
    /**
     * True only when the activity was opened from an alarm tied to a question (id_question > 0).
     * It goes to the presenter and flips the schedule-or-cancel choice in isAlreadyResponded.
     */
    private var isFromAlarmQuestion: Boolean = false
    /**
     * Measurement values used to prefill answers. When set, createSurveyTask also opens
     * MainActivity before finishing.
     */
    var jsonMeasurement: JSONObject? = null
    private var taskAlarm: TaskAlarm? = null

    companion object {
        /**
         * Set to the newly created activity in onCreate.
         */
        var instance: SurveyActivity? = null
    }

    /**
     * SurveyView callback for measurement data. On failure it offers to open MeasurementActivity
     * with the same assignment and, if present, the alarm that opened this activity. On success it
     * keeps mData as the JSON read by onQuestionAlreadyResponded.
     */
    override fun onSurveyMeasurement(mData: String?, result: Boolean) {
        if (!result) {
            val mBuilder = alert(R.string.layered_measure_title, R.string.layered_measure_desc)
            mBuilder.setPositiveButton(R.string.accept) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(this@SurveyActivity, MeasurementActivity::class.java)
                intent.putExtra(DATA_ASSIGNMENT, mAssigment)
                this@SurveyActivity.taskAlarm?.run { intent.putExtra(DATA_IS_FROM_ALARM, this) }
                this@SurveyActivity.startActivity(intent)
            }
            mBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            mBuilder.create().show()

        } else {
            // JSONObject throws JSONException if mData is not valid JSON.
            jsonMeasurement = JSONObject(mData)
        }
    }

    /**
     * Stores the answer for the step on screen, then picks the next step, and only questions with
     * order > 0 navigate. For single-answer questions the response is an option id, and that
     * option's question_child is followed. An unknown id or an empty option list leaves the step
     * where it is. Example: answer "7" picks option id 7; if its question_child is 12, the stepper
     * moves to the question whose id is 12.
     */
    override fun onResponse(response: String) {
        val mdata = responsesData.find {
            it.index == currentPosition.last()
        }

        mdata?.run {
            this.response = response
            this.created = currentDate()
        } ?: kotlin.run {
            responsesData.add(SurveyRestoreData.SurveyData(currentPosition.last(), response, currentDate()))
        }

        // Indexes questions by step position, so the stepper's steps must follow the order of
        // survey.questions.
        val currentQuestion = mAssigment?.survey?.questions!![currentPosition.last()]

        currentQuestion.run {
            if (this.order > 0) {
                if (this.question_type_id == QUESTION_TYPE_ONLY_ANSWER) {
                    if (this.options.isNotEmpty()) {
                        val option = this.options.find {
                            // toInt throws NumberFormatException if a single-answer response is
                            // not a number.
                            it.id == response.toInt()
                        }
                        option?.run {
                            setNextStep(this.question_child)
                        }
                    }
                } else {
                    setNextStep(this.question_child)
                }
            }
        }
    }

    /**
     * Drops the answer of the step being left, pops that step from the path and shows the step now
     * on top. Example: the path [0, 3, 5] becomes [0, 3]; step 3 is shown and keeps its answer.
     * The path needs at least two entries, because last() is read after the pop.
     */
    override fun onPreviousQuestionPressed() {
        val mdata = responsesData.find {
            it.index == currentPosition.last()
        }

        mdata?.run {
            responsesData.remove(this)
        }

        currentPosition.removeAt(currentPosition.lastIndex)
        stepperLayout.currentStepPosition = currentPosition.last()
    }

    /**
     * Measurement JSON takes priority over a stored answer. "arrhythmia" is read as a boolean and
     * returned as "1" or "0", other options as strings. A question the measurement does not cover
     * gets its stored answer. Returns "" when neither applies.
     */
    override fun onQuestionAlreadyResponded(position: Int): String {
        val mdata = responsesData.find {
            it.index == position
        }

        // The stored answer is looked up by the position argument, but the measurement is looked
        // up by the question at the top of the path.
        val currentQuestion = mAssigment?.survey?.questions!![currentPosition.last()]

        var response = ""

        if (jsonMeasurement != null) {
            // Each measurement entry maps a question_id to a key in the JSON. getBoolean and
            // getString throw JSONException when that key is missing.
            val measurement = mAssigment!!.measurement.firstOrNull { it.question_id == currentQuestion.question_id }
            if (measurement != null) {
                if (measurement.option_name == "arrhythmia") {
                    response = if (jsonMeasurement!!.getBoolean(measurement.option_name)) "1" else "0"
                } else {
                    response = jsonMeasurement!!.getString(measurement.option_name)
                }
            }
        }
        if (response.isEmpty() && mdata != null) {
            response = mdata.response
        }

        return response
    }

    /**
     * questionChild is a question id, not an index; the step moves to that question's position in
     * survey.questions. If no question has that id, the step stays unchanged. A value of 0 or less
     * ends the survey and opens the send dialog.
     */
    private fun setNextStep(questionChild: Int) {
        if (questionChild > 0) {
            val question = mAssigment?.survey?.questions?.firstOrNull {
                it.id == questionChild
            } ?: return

            // indexOf yields a plain Int, so the logging branch runs only when the assignment,
            // survey or question list is null.
            mAssigment?.survey?.questions?.indexOf(question)?.run {
                stepperLayout.currentStepPosition = this
            } ?: kotlin.run {
                Timber.d("handle error")
            }
        } else {
            sendSurveyRequest()
        }
    }

    override fun onError(verificationError: VerificationError?) {}

    /**
     * Records each newly shown step once, so revisiting a step already in the path does not move
     * it to the top.
     */
    override fun onStepSelected(newStepPosition: Int) {
        if (!currentPosition.contains(newStepPosition)) currentPosition.add(newStepPosition)
    }

    override fun onReturn() {}

    /**
     * Only logs; submission goes through setNextStep instead.
     */
    override fun onCompleted(completeButton: View?) {
        Timber.d("Final de la encuesta! DESDE COMPLETE")
    }

    /**
     * Everything after setContentView depends on DATA_ASSIGNMENT; without it the layout is shown
     * with no adapter. The adapter and listener are set before getRestorationData so that the
     * restored step position reaches a ready stepper.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_survey)
        Fabric.with(this, Crashlytics())

        if (intent.hasExtra(DATA_ASSIGNMENT)) {
            mAssigment = intent.extras?.getSerializable(DATA_ASSIGNMENT) as Assignments
            findViewById<Toolbar>(R.id.toolbar).apply {
                setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
                setNavigationOnClickListener {
                    onSurveyCancel()
                }
                title = mAssigment?.survey?.name
            }

            stepperLayout.adapter = SurveyStepAdapter(supportFragmentManager, this@SurveyActivity, mAssigment, this)
            stepperLayout.setListener(this)
            // Also assigns current_survey when it is missing. The later file and DAO calls rely on
            // it through !!.
            getRestorationData()

            if (intent.hasExtra(DATA_IS_FROM_ALARM)) {
                taskAlarm = intent.getParcelableExtra(DATA_IS_FROM_ALARM)
                if (taskAlarm != null) {
                    if (taskAlarm!!.id_question > 0) isFromAlarmQuestion = true
                }
            }

            // Measurement JSON passed in the intent is used directly. Otherwise it is requested
            // only when the assignment lists measurements, and it arrives through
            // onSurveyMeasurement.
            if (!intent.hasExtra(DATA_MEASUREMENT)) {
                if (mAssigment?.measurement!!.isNotEmpty()) {
                    val presenter = SurveyPresenter(this, this)
                    presenter.getMeasurementData(mAssigment!!.id)
                }
            } else {
                jsonMeasurement = JSONObject(intent.extras?.getString(DATA_MEASUREMENT))
            }

        }
    }

    /**
     * On confirmation it snapshots the answers and path and hands them to SurveyPresenter with the
     * alarm flag. It then deletes the assignment's stored measurement and checks the survey record
     * to set up alarms. Cancelling leaves the current step on screen.
     */
    private fun sendSurveyRequest() {
        val mBuilder = alert(R.string.send_survey_confirm_title, R.string.send_survey_confirm_message)

        mBuilder.setPositiveButton(R.string.accept) { dialog, _ ->
            dialog.dismiss()
            // Built fresh here, so it replaces any snapshot restored from the progress file.
            restorationData = SurveyRestoreData(mAssigment?.survey?.current_survey!!, currentDate(), responsesData, currentPosition)
            Toast.makeText(this@SurveyActivity, R.string.survey_finished, Toast.LENGTH_SHORT).show()

            val surveyPresenter = SurveyPresenter(this@SurveyActivity)
            surveyPresenter.getAllQuestionsResponses(restorationData!!, mAssigment!!, isFromAlarmQuestion)

            val d = DaoMeasurement(this@SurveyActivity)
            d.deleteSurvey(mAssigment!!.id)
            isAlreadyResponded()
        }
        mBuilder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        mBuilder.create().show()
    }

    /**
     * Queries the survey row on a new thread and handles the cursor on the main thread. A
     * non-blank survey_last_completed cancels unmatched alarms for a normal run, or schedules
     * alarms for a run opened from a question alarm. A blank value schedules alarms only when no
     * alarm opened the activity. With no row, nothing happens and the activity stays open.
     */
    private fun isAlreadyResponded() {
        val daoSurvey = DaoSurvey(this)
        val surveys = daoSurvey.getSurveys(mAssigment?.survey?.id!!)
        surveys?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.newThread())
                ?.subscribe({ query ->
                    val cursor = query.run()
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val lastResponse = cursor.getString(cursor.getColumnIndex("survey_last_completed"))
                            if (lastResponse != null && lastResponse.isNotBlank()) {
                                createSurveyTask(mAssigment!!, !isFromAlarmQuestion)
                            } else {
                                if (taskAlarm == null)
                                    createSurveyTask(mAssigment!!, false)
                            }
                        }
                        cursor.close()
                    }
                }, { e ->
                    Timber.e(e, e.message)
                })
    }

    /**
     * Starts the alarm task, deletes the progress file and passes completed = true with mUniqueId
     * to changeState, then closes. The task keeps running after finish because it holds its own
     * context reference.
     */
    private fun createSurveyTask(mAssignments: Assignments, isCanceling: Boolean) {
        ScheduleTaskAsync(mAssignments, this, responsesData, isCanceling).execute()
        deleteRestoration(true, mUniqueId.toString())
        if (jsonMeasurement != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(SHOW_SURVEYS, true)
            startActivity(intent)
        }
        finish()
    }

    override fun onBackPressed() {
        onSurveyCancel()
    }

    /**
     * Options by index in survey_exit_options: 0 saves progress and closes. 1 deletes the progress
     * file, calls changeState with completed = false and no unique id, and closes. 2 only
     * dismisses the dialog. Exceptions are printed and the activity stays open.
     */
    private fun onSurveyCancel() {
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(R.string.title_survey_exit)
                .setItems(R.array.survey_exit_options) { dialog, index ->
                    try {
                        when (index) {
                            0 -> saveRestorationData()
                            1 -> {
                                deleteRestoration(false)
                                dialog.dismiss()
                                finish()
                            }
                            2 -> dialog.dismiss()
                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

        mBuilder.create().show()
    }


    /**
     * Creates or updates the snapshot with the current answers and path, and writes it as JSON to
     * the file named by current_survey, overwriting any earlier content. The activity closes only
     * if the write succeeds.
     */
    private fun saveRestorationData() {
        if (restorationData == null) restorationData = SurveyRestoreData(mAssigment?.survey?.current_survey!!, currentDate(), responsesData, currentPosition)
        else {
            restorationData?.data = responsesData
            restorationData?.currentIndex = currentPosition
        }
        try {
            FileOutputStream(File(checkUpFolder, mAssigment?.survey?.current_survey!!)).use {
                val data: String = Gson().toJson(restorationData)
                it.write(data.toByteArray())
            }
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the folder if needed. A survey without current_survey gets a new UUID, which is
     * stored through changeState with LOCAL_STATE_PEND and set on the assignment so the run has a
     * file name. If the file exists, its path replaces the current one and the stepper jumps to
     * the last visited step. Saved answers replace the list only when non-empty. A file that fails
     * to parse is skipped; other failures show their message in a toast.
     */
    private fun getRestorationData() {
        try {
            if (!checkUpFolder.exists()) checkUpFolder.mkdirs()

            if (mAssigment?.survey?.current_survey == null) {
                mUniqueId = UUID.randomUUID()
                val daoSurvey = DaoSurvey(this)
                daoSurvey.changeState(LOCAL_STATE_PEND, mAssigment?.survey?.id!!, mUniqueId.toString())
                mAssigment?.survey?.current_survey = mUniqueId.toString()
                Timber.i("NO current...")
            }

            val file = File(checkUpFolder, mAssigment?.survey?.current_survey!!)

            if (file.exists()) {
                val fileInputStream = FileInputStream(file)
                val bufferedReader = BufferedReader(InputStreamReader(fileInputStream))
                var jsonData = ""
                // Lines are joined without separators, which Gson still parses as the single-line
                // JSON written by saveRestorationData.
                bufferedReader.forEachLine { line -> jsonData += line }

                try {
                    restorationData = Gson().fromJson(jsonData, SurveyRestoreData::class.java)
                    currentPosition = restorationData?.currentIndex!!
                    if (restorationData?.data?.isNotEmpty()!!)
                        responsesData = restorationData?.data!!

                    stepperLayout.currentStepPosition = currentPosition.last()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                bufferedReader.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "${e.message}.. ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the progress file for current_survey, then calls changeState with LOCAL_STATE_PEND
     * for survey_id, the completed flag and the unique id. The id is null when the user discards
     * the run.
     */
    private fun deleteRestoration(completed: Boolean, uniqueId: String? = null) {
        val file = File(checkUpFolder, mAssigment?.survey?.current_survey!!)
        if (file.exists()) {
            file.delete()
        }
        daoSurvey.changeState(LOCAL_STATE_PEND, mAssigment?.survey_id!!, uniqueId, completed)
    }

    /**
     * Background work after sending. When not canceling, it registers repeating AlarmManager
     * alarms and saves them as JSON in a private file named alarms_ plus the MD5 of the assignment
     * id. When canceling, it cancels stored alarms whose question was not answered. Constructor
     * values are copied into fields, and context is held for the task's lifetime.
     */
    class ScheduleTaskAsync(assignments: Assignments, context: Context, responsesData: ArrayList<SurveyRestoreData.SurveyData>,
                            isCanceling: Boolean) : AsyncTask<Void, Void, Void>() {
        var alarms: ArrayList<Alarms> = assignments.alarms
        var assignments: Assignments? = assignments
        var context: Context? = context
        var responsesData: ArrayList<SurveyRestoreData.SurveyData> = responsesData
        var isCanceling: Boolean = isCanceling
        /**
         * Holds the alarms created in this run, or, when canceling, the alarms loaded from
         * DaoAlarms.
         */
        var alarmsList: MutableList<TaskAlarm> = arrayListOf()
        private var broadCastId = Random(System.currentTimeMillis()).nextInt(12000)

        /**
         * index counts entries within one alarm starting at 1 and feeds broadCastId. An entry
         * bound to a question (question_id > 0) is scheduled once for each stored answer whose
         * step shows that question, so an unanswered question gets no alarm. Entries with
         * question_id 0 or less are always scheduled.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            if (!isCanceling) {
                for (alarm in alarms) {
                    val type = alarm.type
                    var index = 0
                    for (data in alarm.data) {
                        index += 1
                        Timber.d("question id ${data.question_id}")
                        if (data.question_id > 0) {
                            for (mdata in responsesData) {
                                val mQuestion = assignments?.survey?.questions!![mdata.index]
                                if (mQuestion.question_id == data.question_id) {
                                    Timber.d("Si existe en alarma... $mQuestion")
                                    setAlarm(data, type, index)
                                }
                            }
                        } else {
                            Timber.d("tipo alarma!!")
                            setAlarm(data, type, index)
                        }
                    }
                }

                if (alarmsList.isNotEmpty()) {
                    try {
                        // Written only when at least one alarm was scheduled; MODE_PRIVATE
                        // replaces the earlier list for this assignment.
                        context?.openFileOutput("alarms_${HASH.md5(assignments?.id!!.toString())}", Context.MODE_PRIVATE)!!.use {
                            val data: String = Gson().toJson(alarmsList)
                            it.write(data.toByteArray())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            } else {
                cancelExistingAlarms()
            }
            return null
        }

        /**
         * Loads the stored alarms for the assignment, collects the questions answered in this run
         * and cancels every alarm whose id_question matches none of them. Example: the stored
         * alarms are for questions 4 and 9 and the answers cover only question 4, so all alarms
         * with id_question 9 are cancelled.
         */
        private fun cancelExistingAlarms() {

            val daoAlarm = DaoAlarms(context!!)
            val existentAlarms = daoAlarm.getAlarms(assignments?.id!!)

            existentAlarms?.run {
                alarmsList = this as MutableList<TaskAlarm>

                val questions: ArrayList<Questions> = arrayListOf()
                for (response in responsesData) {
                    questions.add(assignments?.survey?.questions!![response.index])
                }

                val pendingDeleteAlarms = arrayListOf<Int>()

                // distinctBy makes one check per question id, however many alarms share it.
                for (alarmData in alarmsList.distinctBy { it.id_question }) {
                    val questionExists = questions.firstOrNull {
                        it.question_id == alarmData.id_question
                    }
                    if (questionExists == null) {
                        pendingDeleteAlarms.add(alarmData.id_question)
                    }
                }

                for (delete in pendingDeleteAlarms) {
                    // filter returns a new list, so cancelAlarm can remove from alarmsList while
                    // this loop runs.
                    for (d in alarmsList.filter { it.id_question == delete }) {
                        cancelAlarm(d.alarmId)
                    }
                }
            }


        }

        /**
         * Rebuilds an intent with the same receiver, action and request code as scheduleTask. The
         * PendingIntent then matches the registered one, since extras play no part in matching,
         * and AlarmManager cancels it.
         */
        private fun cancelAlarm(alarmId: Int) {
            val alarmIntent = Intent(context, AlarmReceiver::class.java)
            alarmIntent.action = alarmId.toString()
            val pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, 0)
            val manager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.cancel(pendingIntent)

            alarmsList.removeAll {
                it.alarmId == alarmId
            }
        }

        /**
         * The task draws one base id in [0, 12000) from a time-seeded Random; each call adds
         * indexLoop, the 1-based position of this entry in its alarm's data, to the last id given.
         * Day-based types pre-increment it per day, so every alarm of the task gets its own id,
         * used as both request code and intent action.
         */
        private fun setAlarm(alarmsData: Alarms.AlarmsData, type: Int, indexLoop: Int) {

            val calendar = Calendar.getInstance()
            // Added before any branch, so the interval type uses the sum directly. Example: base
            // 100 and indexLoop 1 give 101; day types then take 102, 103 and so on.
            broadCastId += indexLoop
            var interval: Long = 0

            if (type == ALARM_TYPE_INTERVALOS) {

                // Days interval: the first firing is value days ahead at hour time, then it
                // repeats every value days. Example: value 2, time 9 gives 2 days ahead at 09:00
                // and a period of 172,800,000 ms (48 h), so each firing comes back at 09:00.
                // Any other interval code schedules from now with a period of 0.
                when (alarmsData.interval.toInt()) {
                    ALARM_INTERVAL_DAYS -> {
                        calendar.add(Calendar.DAY_OF_YEAR, alarmsData.value.toInt())
                        calendar.set(Calendar.HOUR_OF_DAY, alarmsData.time)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)

                        interval = TimeUnit.DAYS.toMillis(alarmsData.value.toLong())
                    }

                    ALARM_INTERVAL_HOURS -> {
                        // Hours interval: the first firing is value hours from now with seconds
                        // cleared, and the period is value hours.
                        calendar.add(Calendar.HOUR, alarmsData.value.toInt())
                        calendar.add(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        interval = TimeUnit.HOURS.toMillis(alarmsData.value.toLong())
                    }
                }
                scheduleTask(calendar, alarmsData.question_id, interval, broadCastId)
            } else if (type == ALARM_TYPE_DIAS_SEMANA) {
                for (day in alarmsData.days) {
                    val weekDay = day.toInt()
                    val mbroadCastId = ++broadCastId
                    val mCalendar = Calendar.getInstance()

                    // Adds 2 to the stored day, so 0 gives Calendar.MONDAY (2) and 4 gives
                    // Calendar.FRIDAY (6), within the current week.
                    mCalendar.set(Calendar.DAY_OF_WEEK, weekDay + 2)
                    mCalendar.set(Calendar.HOUR_OF_DAY, alarmsData.time)
                    mCalendar.set(Calendar.MINUTE, 0)
                    mCalendar.set(Calendar.SECOND, 0)

                    // On the same weekday, the alarm moves a week ahead once the current hour
                    // reaches the alarm hour, so 10:30 with time 10 fires next week. A weekday
                    // earlier in the week moves ahead only when that time has already passed, for
                    // example Monday when today is Thursday. Later weekdays stay in this week.
                    if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= mCalendar.get(Calendar.HOUR_OF_DAY)) {
                            mCalendar.add(Calendar.WEEK_OF_YEAR, 1)
                        }
                    } else if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) > mCalendar.get(Calendar.DAY_OF_WEEK)) {
                        if (Calendar.getInstance().after(mCalendar)) mCalendar.add(Calendar.WEEK_OF_YEAR, 1)
                    }

                    // Period is a week (168 h), so each firing comes back at hour time.
                    interval = TimeUnit.DAYS.toMillis(7L)
                    scheduleTask(mCalendar, alarmsData.question_id, interval, mbroadCastId)
                }
            } else if (type == ALARM_TYPE_DIAS_MES) {
                for (day in alarmsData.days) {
                    val monthDay = day.toInt()
                    val mbroadCastId = ++broadCastId
                    val mCalendar = Calendar.getInstance()
                    // Sets the day within the current month at hour time, with minutes and seconds
                    // cleared.
                    mCalendar.set(Calendar.DAY_OF_MONTH, monthDay)
                    mCalendar.set(Calendar.HOUR_OF_DAY, alarmsData.time)
                    mCalendar.set(Calendar.MINUTE, 0)
                    mCalendar.set(Calendar.SECOND, 0)

                    // On the same day, the alarm moves a month ahead once the current hour reaches
                    // the alarm hour. A day already past in this month also moves a month ahead.
                    if (mCalendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= mCalendar.get(Calendar.HOUR_OF_DAY)) {
                            mCalendar.add(Calendar.MONTH, 1)
                            mCalendar.timeInMillis
                        }
                    } else if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > mCalendar.get(Calendar.DAY_OF_MONTH)) {
                        mCalendar.add(Calendar.MONTH, 1)
                    }
                    // The period is a fixed 30 days, not a calendar month, so a first firing on 15
                    // March repeats on 14 April.
                    interval = TimeUnit.DAYS.toMillis(30L)
                    scheduleTask(mCalendar, alarmsData.question_id, interval, mbroadCastId)
                }
            }
        }


        private fun setToNow(): Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, 2)

            return calendar
        }

        /**
         * Registers one RTC_WAKEUP repeating alarm for AlarmReceiver, using alarmId as both
         * request code and action and the assignment id as a_id. It also records a TaskAlarm for
         * the saved list. setInexactRepeating lets the system shift firings, so the hour is
         * approximate. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
         */
        private fun scheduleTask(calendar: Calendar, question_id: Int, interval: Long, alarmId: Int) {
            // Needs the survey id, current_survey, the assignment id and a current user; if any is
            // null, !! throws here before the alarm is set.
            val alarm = TaskAlarm(assignments?.survey?.id!!,
                    question_id,
                    assignments?.survey?.current_survey!!,
                    assignments?.id!!,
                    context?.getCurrentUser()?.user_id!!,
                    alarmId)


            val intent = Intent(context, AlarmReceiver::class.java)
            intent.action = alarmId.toString()
            intent.putExtra("a_id", assignments?.id!!)
            val pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            Timber.i("Schedule..ID broad: $alarmId ... TIME ${calendar.time}")

            val manager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, interval, pendingIntent)
            alarmsList.add(alarm)
        }
    }
}

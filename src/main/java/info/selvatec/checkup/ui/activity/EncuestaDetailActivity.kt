/*
 * Shows one survey assignment's details and lets the user answer it or view its results. The
 * assignment either comes serialized in the launching intent and is shown at once, or, when an
 * alarm task is in the intent, is fetched by the presenter, which calls back onAssigmentLoaded or
 * onErrorloadingAssigment. initialize fills the text views and, for an alarm, cuts the survey down
 * to the alarm's question. The answer button passes the assignment, plus the alarm if any, to
 * SurveyActivity and closes this screen.
 */
package info.selvatec.checkup.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.ui.presenter.SurveyDetailPresenter
import info.selvatec.checkup.ui.view.DetailView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.NotifyWithBroadCast

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_encuesta_detail.*

import timber.log.Timber

class EncuestaDetailActivity : BaseActivity(), DetailView {

    /**
     * Built on first use, which only happens in the answer button's handler.
     */
    val mDaoSurvey : DaoSurvey by lazy{
        DaoSurvey(this)
    }

    var mAssignment: Assignments? = null
    var mPresenter: SurveyDetailPresenter? = null
    var taskAlarm : TaskAlarm? = null

    override fun onAssigmentLoaded(assignment: Assignments) {
        mAssignment = assignment
        // Runs after the presenter delivers, so taskAlarm is already set from the intent and
        // initialize can filter the questions.
        initialize()
    }

    override fun onErrorloadingAssigment(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        // With no assignment there is nothing to show, so the screen closes after the message.
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_encuesta_detail)
        Fabric.with(this, Crashlytics())
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mPresenter = SurveyDetailPresenter(this, this)
        mAssignment = null
        // Opened from the list, the assignment comes in the intent, on every creation.
        if (intent.hasExtra(Consts.DATA_DETAIL)) {
            mAssignment = intent.extras!!.getSerializable(Consts.DATA_DETAIL) as Assignments
            initialize()
            val notify = NotifyWithBroadCast(this)
            // Clears the notification whose id is this assignment's id.
            notify.hideNotification(mAssignment?.id!!)
        }

           if(intent.hasExtra(Consts.DATA_TASK_ALARM)) {
            taskAlarm = intent.getParcelableExtra<TaskAlarm>(Consts.DATA_TASK_ALARM)
               Timber.d("TASK ALARM $taskAlarm")
            // taskAlarm is assigned before this call, so the assignment that comes back is
            // narrowed to the alarm's question.
            mPresenter?.loadAssigment(taskAlarm?.id_survey!!)


        }

        mBtnResponder.setOnClickListener {
            // Taps are ignored while no assignment has loaded, such as while the presenter is
            // still fetching.
            if (mAssignment != null) {

                val intent = Intent(this, SurveyActivity::class.java)
                if(taskAlarm != null){
                    intent.putExtra(Consts.DATA_IS_FROM_ALARM, taskAlarm)
                }else {
                    // Only outside an alarm, a pending survey is marked in progress. A null local
                    // state compares unequal and leaves the state unchanged.
                    if(mAssignment?.survey?.localState.equals(Consts.LOCAL_STATE_PEND)) {
                        mDaoSurvey.changeState(Consts.LOCAL_STATE_IN_PROGRESS, mAssignment?.survey_id!!)
                    }
                }

                intent.putExtra(Consts.DATA_ASSIGNMENT, mAssignment)

                startActivity(intent)
                finish()
            }
        }

        mBtnResultados.setOnClickListener {
            val intent = Intent(this, ResultadosActivity::class.java)
            intent.putExtra(Consts.DATA_DETAIL, mAssignment)
            startActivity(intent)
        }
    }

    fun initialize() {
        title = mAssignment?.survey?.name
        mTxtEncuestaEntidad.text = mAssignment?.entity_name
        mTxtEncuestaMedico.text = mAssignment?.professional_name
        mTxtEncuestaNotas.text = mAssignment?.survey?.description

        //remove questions loaded and only add the question loading via notification
        if(taskAlarm != null){

            // The alarm's current_survey replaces the loaded one before any question filtering.
            mAssignment?.survey?.current_survey = taskAlarm?.current_survey!!

            // An id_question of zero or less keeps every question, and only current_survey is
            // copied.
            if(taskAlarm?.id_question!! > 0) {

                val surveyQuestion = mAssignment?.survey?.questions?.firstOrNull({ it.question_id == taskAlarm?.id_question })

                //only perform remove if the item was found
                if (surveyQuestion != null) {
                    // The list is emptied and refilled with only the matching question, so an
                    // alarm for question 7 of 1 to 10 leaves just question 7.
                    mAssignment?.survey?.questions?.clear()

                    if(surveyQuestion.question_type_id == Consts.QUESTION_TYPE_ONLY_ANSWER){
                           for(opt in surveyQuestion.options){
                                //some options are related with questions that was selected, then if this question
                               // contains a related we need update it related
                                opt.question_child = -1
                           }
                    }

                    // Clearing the child link stops a follow-up question from being chained after
                    // this one.
                    surveyQuestion?.question_child = -1
                    mAssignment?.survey?.questions?.add(surveyQuestion)
                }
            }


        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {

            // Started from a notification, going up opens MainActivity with the surveys shown
            // before this screen finishes.
            if (intent.hasExtra(Consts.DATA_IS_FROM_NOTI)){
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra(Consts.SHOW_SURVEYS, true)
                startActivity(intent)
            }
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}

/*
 * Feeds the stepper library one StepFragment per question in the assignment's survey, and uses the
 * question name as each step's title. Each fragment gets the shared ResponseListener plus
 * arguments holding its question, the survey's current_survey value and its position.
 */
package info.selvatec.checkup.ui.activity.survey

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter
import com.stepstone.stepper.viewmodel.StepViewModel

import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.ui.fragment.StepFragment
import info.selvatec.checkup.utils.Consts

class SurveyStepAdapter(fm: FragmentManager,
                        context: Context,
                        var assigment: Assignments?,
                        var onResponseListener: ResponseListener)
    : AbstractFragmentStepAdapter(fm, context) {

    /**
     * The !! operators make a null survey or question list throw here, as they also do in getCount
     * and getViewModel. position must be below the question count.
     */
    override fun createStep(position: Int): Step {
        val stepFragment = StepFragment()
        stepFragment.onResponseListener = onResponseListener
        val b = Bundle()
        b.putSerializable(Consts.DATA_QUESTION, assigment?.survey?.questions!![position])
        b.putString(Consts.DATA_CURRENT_SURVEY_UNIQUE, assigment?.survey!!.current_survey)
        // "pos" is a plain literal key rather than a Consts entry, so the fragment must read it
        // under exactly this name.
        b.putInt("pos", position)
        stepFragment.arguments = b

        return stepFragment
    }

    override fun getCount(): Int {
        return assigment?.survey?.questions!!.size
    }

    override fun getViewModel(position: Int): StepViewModel {
        return StepViewModel.Builder(context)
                .setTitle(assigment?.survey?.questions!![position].name).create()
    }
}

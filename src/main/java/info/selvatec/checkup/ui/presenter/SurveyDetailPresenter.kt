/*
 * Reads one stored assignment from the local survey database and hands it to a DetailView. The
 * query runs off the main thread, and the first row's JSON is parsed into Assignments. The locally
 * stored status and current responses are laid over it, and the result is passed to
 * onAssigmentLoaded. The cursor and database are then closed.
 */
package info.selvatec.checkup.ui.presenter

import android.content.Context
import android.database.Cursor
import android.widget.Toast

import com.google.gson.Gson

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.ui.view.DetailView

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class SurveyDetailPresenter(val detailView: DetailView, val context: Context) {

    fun loadAssigment(assigment_id: Int) {
        val daoSurvey = DaoSurvey(context)
        daoSurvey.getSurveys(assigment_id)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.newThread())
                ?.doOnError { e ->
                    Timber.e(e, e.message)
                    // On failure this callback and the subscribe error handler both run, so the
                    // view is notified and a toast is shown.
                    detailView.onErrorloadingAssigment(e.message.toString() + ".. " + e.localizedMessage)
                }
                ?.subscribe({ q ->
                    val c: Cursor? = q.run()
                    val count = c!!.count
                    if (count > 0) {
                        // Only the first row is read, even if several match the assignment id.
                        if (c.moveToFirst()) {
                            with(c) {
                                val assignments = Gson().fromJson(
                                        getString(getColumnIndex("survey_data")),
                                        Assignments::class.java
                                )

                                // Local status and in-progress responses override whatever the
                                // parsed JSON held for these fields.
                                assignments.survey.localState = getString(getColumnIndex("survey_status"))
                                assignments.survey.current_survey = getString(getColumnIndex("survey_current_responses"))

                                assignments?.let {
                                    detailView.onAssigmentLoaded(assignments)
                                    Timber.d("assigment SURVEY/... " + assignments.survey.current_survey + "... " + assignments.entity_name)
                                }
                            }
                        }
                    }
                    // Closed after each emission, whether or not a row was found.
                    c.close()
                    daoSurvey.closeDb()
                }, { err ->
                    Toast.makeText(context, context.getString(R.string.error_request_failure, context.getString(R.string.error_param_local_surveys)), Toast.LENGTH_SHORT).show()
                    Timber.e(err, err.message)
                })
    }
}

/*
 * Loads survey assignments and professionals for a list fragment, trying the local database first
 * and calling the web API when the local table yields nothing. For surveys, getLocalSurvey reads
 * stored rows; if there are none, or the read fails, it calls getEncuestas. That method saves the
 * server's assignments through addSurveytoLocal and then re-reads the store with the server list,
 * so local rows the server no longer lists are deleted. Professionals follow the same order:
 * getLocalProfesionals falls back to getMensajes, which stores each fetched professional before
 * showing them. mCall and mLocalCall keep the latest network and database subscriptions so
 * unSusbcribeObservable can cancel them.
 */
package info.selvatec.checkup.ui.presenter

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.widget.Toast

import com.google.gson.Gson

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoProfesionals
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.view.RecyclerViewFragment
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import me.alexrs.prefs.lib.Prefs

import rx.Subscription

import timber.log.Timber

class RecyclerPresenter(val mRecyclerInterView: RecyclerViewFragment, val mContext: Context) {
    /**
     * The token is read from preferences once, when the presenter is built, so a token saved
     * afterwards is used only by a new presenter.
     */
    val api = retrofit(token = Prefs.with(mContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
    /**
     * Each fetch overwrites this, so only the most recent network call can be disposed through it.
     */
    var mCall: Disposable? = null
    /**
     * The database queries use RxJava 1, so their handle is a Subscription kept apart from the
     * RxJava 2 Disposable used for network calls.
     */
    var mLocalCall: Subscription? = null
    var disposables = CompositeDisposable()

    /**
     * Called only from getLocalProfesionals, after the local professionals table turned out empty.
     */
    private fun getMensajes() {
        mRecyclerInterView.showLoading()
        if (mContext.isConnectingToInternet()) {
            mCall = api.getProfessionals()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext({ prof ->
                        var profesionals = DaoProfesionals(mContext)
                        // doOnNext comes after observeOn, so every fetched professional is written
                        // on the main thread before the subscriber runs, whatever the success flag
                        // says.
                        prof.professionals.forEach {
                            profesionals.addProfesional(it)
                        }
                    })
                    .subscribe({ prof ->
                        if (prof.success) {
                            // A successful reply with no professionals is shown to the user as an
                            // empty-data failure.
                            if (prof.professionals.isNotEmpty()) {
                                mRecyclerInterView.hideLoading(false)
                                mRecyclerInterView.onDataLoaded(prof.professionals as MutableList<Any>)
                            } else {
                                mRecyclerInterView.hideLoading(true)
                                mRecyclerInterView.onFailure(mContext.getString(R.string.error_empty_data))
                            }
                        } else {
                            // An unsuccessful reply only hides the spinner and passes no message
                            // to onFailure.
                            mRecyclerInterView.hideLoading(true)
                        }
                    }, { e: Throwable ->
                        mRecyclerInterView.hideLoading(true)
                        mRecyclerInterView.onFailure(e.message.toString())
                        Timber.e(e, e.message)
                    })


        } else {
            mRecyclerInterView.hideLoading(true)
            mRecyclerInterView.onFailure(mContext.getString(R.string.error_no_internet))
        }
    }

    /**
     * On success with data, nothing is shown here; the list reaches the view only after
     * addSurveytoLocal and getLocalSurvey run.
     */
    fun getEncuestas() {
        mRecyclerInterView.showLoading()
        if (mContext.isConnectingToInternet()) {
            mCall = api.getAssignments()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ assignments ->
                        mRecyclerInterView.hideLoading(true)
                        // hideLoading was already called above, and getLocalSurvey shows loading
                        // again when it runs.
                        if (assignments.success) {
                            if (assignments.assignments.isNotEmpty()) {
                                addSurveytoLocal(assignments.assignments)
                            } else {
                                // An empty assignment list clears the whole local survey table, so
                                // no stale survey stays on screen after the next local read.
                                DaoSurvey(mContext).deleteSurvey().also {
                                    Timber.i("mResult Deleted all: $it")
                                }
                                mRecyclerInterView.onFailure(mContext.getString(R.string.error_empty_data))
                            }
                        } else {
                            mRecyclerInterView.onFailure(assignments.error.msg)
                        }
                    }, {
                        mRecyclerInterView.hideLoading(true)
                        mRecyclerInterView.onFailure("" + it.message + ".. ${it.cause}")

                    })
        } else {
            mRecyclerInterView.hideLoading(true)
            mRecyclerInterView.onFailure(mContext.getString(R.string.error_no_internet))
        }
    }

    /**
     * Inserts or updates one row per assignment and then reloads the list from the database.
     */
    private fun addSurveytoLocal(mList: List<Assignments>) {
        Timber.d("agrega a local..")
        var survey = DaoSurvey(mContext)
        mList.forEach {
            // updateSurvey receives only the id and the JSON, so this UUID is stored only when a
            // new row is inserted.
            val mValue = UUID.randomUUID()
            val mContent = ContentValues().apply {
                // New rows start in the pending local state.
                put("survey_status", Consts.LOCAL_STATE_PEND)
                put("survey_id", it.survey_id)
                put("assignment_id", it.id)
                put("survey_data", Gson().toJson(it))
                put("survey_current_responses", mValue.toString())
            }
            if (survey.alreadyAdded(it.survey_id, it.id)) {
                Timber.d("update ${survey.updateSurvey(it.id, Gson().toJson(it))}")
            } else {
                survey.addSurvey(mContent)
            }
            // The database is closed after every assignment, not once after the loop.
            survey.closeDb()
        }
        // Passing mList lets getLocalSurvey prune rows. Handler() binds to the calling thread's
        // looper, which here is the main thread of the subscriber.
        Handler().postDelayed({ getLocalSurvey(mList) }, 200)
    }

    /**
     * With mListWeb null, every stored row is shown; with a list, rows whose assignment id is
     * missing from it are deleted. mType is only forwarded to onDataLoaded.
     */
    fun getLocalSurvey(mListWeb: List<Assignments>? = null, mType: String? = null) {
        mRecyclerInterView.showLoading()
        val mDaoSurvey = DaoSurvey(mContext)
        val mQuery = mDaoSurvey.getSurveys()
        mLocalCall = mQuery
                ?.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                ?.subscribeOn(rx.schedulers.Schedulers.newThread())
                ?.doOnError {
                    Timber.e(it, it.message)
                    mLocalCall?.unsubscribe()
                }
                ?.subscribe({
                    val mList = mutableListOf<Assignments>()
                    val cursor = it.run()
                    // An empty table triggers a network fetch. If the server returns data, the
                    // saved rows bring control back here with the server list.
                    if (cursor?.count!! > 0) {
                        while (cursor.moveToNext()) {
                            val mAssigment = Gson().fromJson(cursor.getString(cursor.getColumnIndex("survey_data")), Assignments::class.java).apply {
                                // The JSON holds the server's data, while the local status and the
                                // response id come from their own columns and overwrite the parsed
                                // fields.
                                survey.localState = cursor.getString(cursor.getColumnIndex("survey_status"))
                                survey.current_survey = cursor.getString(cursor.getColumnIndex("survey_current_responses"))
                            }
                            val mId = cursor.getInt(cursor.getColumnIndex("assignment_id"))
                            // Local surveys no longer assigned on the server are removed
                            if (mListWeb != null) {
                                // Example: the server lists ids 5 and 7 and the store holds 5, 7
                                // and 9; rows 5 and 7 are shown and row 9 is deleted.
                                val mVerifi = mListWeb?.find { it.id == mId }
                                Timber.d(mVerifi.toString())
                                if (mVerifi != null) {
                                    mList.add(mAssigment)
                                } else {
                                    Timber.i(mDaoSurvey.deleteSurvey(mId).toString())
                                }
                            } else {
                                mList.add(mAssigment)
                            }
                        }
                        mDaoSurvey.closeDb()
                        cursor.close()
                        // The data is handed to the view before the spinner is hidden.
                        mRecyclerInterView.onDataLoaded(mList as MutableList<Any>, mType)
                        mRecyclerInterView.hideLoading(false)
                    } else {
                        cursor.close()
                        mDaoSurvey.closeDb()
                        getEncuestas()
                    }
                }, {
                    // A failed local read shows a short toast and falls back to the network.
                    Toast.makeText(mContext, mContext.getString(R.string.error_request_failure, mContext.getString(R.string.error_param_local_surveys)), Toast.LENGTH_SHORT).show()
                    Timber.e(it, it.message)
                    getEncuestas()
                })
    }

    fun getLocalProfesionals() {
        mRecyclerInterView.showLoading()
        val mDaoProf = DaoProfesionals(mContext)
        // The list is created on each call and filled only inside the subscriber.
        val mList = mutableListOf<Professionals>()
        mLocalCall = mDaoProf.getProfesionals()
                ?.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                ?.subscribeOn(rx.schedulers.Schedulers.newThread())
                ?.doOnError {
                    mLocalCall?.unsubscribe()
                }
                ?.subscribe({
                    val cursor = it.run()
                    while (cursor?.moveToNext()!!) {
                        val mProf = Gson().fromJson(cursor.getString(cursor.getColumnIndex("profesional_data")), Professionals::class.java)
                        mList.add(mProf)
                    }
                    cursor.close()
                    mDaoProf.closeDb()
                    // If no professionals are stored locally, they are fetched from the API, which
                    // also saves them for the next call.
                    if (mList.isEmpty()) {
                        getMensajes()
                    } else {
                        mRecyclerInterView.hideLoading(false)
                        mRecyclerInterView.onDataLoaded(mList as MutableList<Any>)
                    }
                }, {
                    // Unlike getLocalSurvey, a failed local read here ends in an error and does
                    // not fall back to the network.
                    mRecyclerInterView.hideLoading(true)
                    mRecyclerInterView.onFailure(it.message.toString())
                    Timber.e(it, it.message)
                })
    }

    /**
     * Cancels only the subscriptions currently held in mCall and mLocalCall.
     */
    fun unSusbcribeObservable() {
        mCall?.dispose()
        mLocalCall?.unsubscribe()
    }
}

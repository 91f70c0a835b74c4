/*
 * Builds a survey answer request from restored answers, sends it to the server, and falls back to
 * a local queue plus a scheduled one-off sync task. getAllQuestionsResponses either builds a new
 * request or, when started from an alarm, reloads the queued JSON for the current survey and
 * patches its answers; both paths end in sendQuestionstoServer. When online with photo answers,
 * photos are uploaded first and the server's returned values replace the local file paths before
 * the answers are posted. survey_identifier is set in getAllQuestionsResponses and later keys the
 * queue rows written by saveToEnqueueTable, so that call must come first.
 */
package info.selvatec.checkup.ui.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import com.google.gson.Gson
import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoEnqueue
import info.selvatec.checkup.data.dao.DaoMeasurement
import info.selvatec.checkup.data.dao.DaoResponses
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.EnqueueData
import info.selvatec.checkup.model.SurveyAnswerRequest
import info.selvatec.checkup.model.SurveyRestoreData
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.service.SincronizeService
import info.selvatec.checkup.ui.view.SurveyView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.NotifyWithBroadCast
import info.selvatec.checkup.utils.compressPhotoForPart
import info.selvatec.checkup.utils.currentDate
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.alexrs.prefs.lib.Prefs
import okhttp3.MultipartBody
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.ArrayList

class SurveyPresenter(val mContext: Context, val mView: SurveyView? = null) {

    private var mCall: Disposable? = null
    /**
     * The token is read from preferences once, when the presenter is built, so a token saved later
     * is not used by this instance.
     */
    val api: Api = retrofit(token = Prefs.with(mContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
    /**
     * Set on each getAllQuestionsResponses call and passed to every queue write and to the
     * alarm-path lookup.
     */
    private var survey_identifier = ""
    private var mDaoEnqueue = DaoEnqueue(mContext)

    /**
     * Entry point; isFromAlarm chooses between building a fresh request and re-sending the stored
     * one for the same survey.
     */
    fun getAllQuestionsResponses(restorationData: SurveyRestoreData, assigment: Assignments, isFromAlarm: Boolean = false) {

        survey_identifier = assigment.survey.current_survey

        if (!isFromAlarm) {
            val mPhotoResponse: ArrayList<SurveyAnswerRequest.assignment.question> = ArrayList()
            val mSurvey = SurveyAnswerRequest.assignment.answerRequest(restorationData.created, ArrayList())

            restorationData.data.forEach { data ->
                val question = assigment.survey.questions[data.index]
                val mRequest = SurveyAnswerRequest.assignment.question(question.question_id, question.question_type_id, data.response, data.created)

                // survey_id and survey_current are kept on each answer so the photo upload
                // callback can update the matching local response row.
                mRequest.survey_current = assigment.survey.current_survey
                mRequest.survey_id = assigment.survey.id

                // For photo questions the response value is a local file path, which
                // sendQuestionstoServer compresses into an upload part.
                if (question.question_type_id == Consts.QUESTION_TYPE_PHOTO) {
                    mPhotoResponse.add(mRequest)
                }

                mSurvey.questions.add(mRequest)
            }

            // The request always holds one assignment with one answer set, which later code reads
            // as answers[0] and assignments[0].
            val mAssigments: ArrayList<SurveyAnswerRequest.assignment.answerRequest> = ArrayList()
            val request = SurveyAnswerRequest.assignment(assigment.id, mAssigments)

            mAssigments.add(mSurvey)

            sendQuestionstoServer(request, mPhotoResponse)

        } else {
            getAlarmData(assigment, restorationData)
        }
    }

    private fun getAlarmData(assigment: Assignments, restorationData: SurveyRestoreData) {

        // The stored JSON for this survey is parsed back into an assignment; only its first answer
        // set is patched below.
        val mAnswers = Gson().fromJson(mDaoEnqueue.getDataByIdentifier(survey_identifier), SurveyAnswerRequest.assignment::class.java)
        val mPhotoResponse: ArrayList<SurveyAnswerRequest.assignment.question> = ArrayList()


        restorationData.data.forEach { data ->
            mAnswers.answers[0].created_at = currentDate()

            val question = assigment.survey.questions[data.index]
            // Matched by question_id; a restored answer whose question is absent from the stored
            // copy is skipped.
            val mRequest = mAnswers.answers[0].questions.firstOrNull { it.question_id == question.question_id }

            mRequest?.let {
                it.value = data.response
                it.created_at = data.created

                if (question.question_type_id == Consts.QUESTION_TYPE_PHOTO) {
                    mPhotoResponse.add(it)
                }
            }
        }

        // The queue database is closed once the stored copy has been read.
        mDaoEnqueue.closeDb()

        sendQuestionstoServer(mAnswers!!, mPhotoResponse)
    }

    private fun sendQuestionstoServer(assigment: SurveyAnswerRequest.assignment, mPhotoResponse: ArrayList<SurveyAnswerRequest.assignment.question>) {
        //If there are photos then upload photos

        if (mContext.isConnectingToInternet()) {

            val mList = ArrayList<SurveyAnswerRequest.assignment>()

            // With photo answers, the answers are posted only after the upload, so the server
            // receives remote photo values instead of local paths.
            if (mPhotoResponse.isNotEmpty()) {
                val mNotiBroad = NotifyWithBroadCast(mContext)
                mNotiBroad.showProgressNotification()

                val mPhotoParts: ArrayList<MultipartBody.Part> = ArrayList()

                mPhotoResponse.forEach {
                    mPhotoParts.add(mContext.compressPhotoForPart(File(it.value), "photos[]"))
                }

                // No observeOn is set, so the callbacks below run on the upload thread; the
                // subscriber's onNext fills mList before doOnComplete posts it.
                mCall = api.uploadPhotoAnswer(mPhotoParts).subscribeOn(Schedulers.newThread())
                        .doOnComplete {

                            val request = SurveyAnswerRequest(mList)

                            sendRequest(request)

                        }.subscribe({ body ->
                            val responses = DaoResponses(mContext)

                            // The returned "photos" array is matched to mPhotoResponse by
                            // position: with two photos, photos[0] replaces the first photo
                            // answer's path and photos[1] the second's.
                            val jsonArray = JSONObject(body.string()).getJSONArray("photos")

                            (0 until jsonArray.length()).forEach { i ->
                                mPhotoResponse[i].value = jsonArray.get(i).toString()
                                responses.updateResponse(mPhotoResponse[i].survey_id, mPhotoResponse[i].question_id, jsonArray.get(i).toString(), mPhotoResponse[i].survey_current)

                                // The updated answer is written back into the assignment's
                                // question list at the slot holding the same question_id.
                                val question = assigment.answers[0].questions.firstOrNull { it.question_id == mPhotoResponse[i].question_id }

                                val indexOf = assigment.answers[0].questions.indexOf(question)

                                assigment.answers[0].questions[indexOf] = mPhotoResponse[i]

                                // The same assignment is reached on every loop pass, so this keeps
                                // mList at a single entry.
                                if (!mList.contains(assigment)) {
                                    mList.add(assigment)
                                }

                            }

                            mNotiBroad.hideNotification(Consts.NOTI_CODE_UPLOAD_PHOTO)
                        }, { e ->
                            mNotiBroad.hideNotification(Consts.NOTI_CODE_UPLOAD_PHOTO)

                            // On upload failure the whole assignment is queued as unsynced and a
                            // retry task is scheduled.
                            saveToEnqueueTable(EnqueueData(Gson().toJson(assigment), Consts.TYPE_SURVEY_DATA, Consts.ENQUEUE_NOT_SYNC))
                            Timber.e("err", e.localizedMessage)
                            // Posted to the main looper because this error callback runs on the
                            // upload thread.
                            Handler(Looper.getMainLooper()).post { Toast.makeText(mContext, mContext.getString(R.string.response_failure_uploading_pic_survey, e.message), Toast.LENGTH_LONG).show() }
                        })
            } else {


                // No photos: the assignment is posted directly.
                mList.add(assigment)

                sendRequest(SurveyAnswerRequest(mList))
            }
        } else {
            // Offline: nothing is sent; the assignment is queued and a sync task is scheduled.
            saveToEnqueueTable(EnqueueData(Gson().toJson(assigment), Consts.TYPE_SURVEY_DATA, Consts.ENQUEUE_NOT_SYNC))
        }
    }


    private fun sendRequest(mSurveyAnswerRequest: SurveyAnswerRequest) {
        // Results are observed on the main thread, which is why the toast below is shown directly.
        mCall = api.sendSurveyAnswers(mSurveyAnswerRequest).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe({ request ->
            if (!request.success) {
                // A rejected response is queued as unsynced, the same as a network error, so a
                // retry task is scheduled.
                saveToEnqueueTable(EnqueueData(Gson().toJson(mSurveyAnswerRequest.assignments[0]), Consts.TYPE_SURVEY_DATA, Consts.ENQUEUE_NOT_SYNC))
            } else {

                // A success is also written to the queue, but with the synced status, so no task
                // is scheduled.
                saveToEnqueueTable(EnqueueData(Gson().toJson(mSurveyAnswerRequest.assignments[0]), Consts.TYPE_SURVEY_DATA, Consts.ENQUEUE_SYNC))

                Toast.makeText(mContext, R.string.response_success_survey_sended, Toast.LENGTH_SHORT).show()
            }
        }, { e ->
            Timber.e(e, e.message)

            saveToEnqueueTable(EnqueueData(Gson().toJson(mSurveyAnswerRequest.assignments[0]), Consts.TYPE_SURVEY_DATA, Consts.ENQUEUE_NOT_SYNC))
        })
    }


    /**
     * Writes the row under survey_identifier and schedules a retry only for the unsynced status.
     */
    internal fun saveToEnqueueTable(mData: EnqueueData) {
        mDaoEnqueue.addDataToEnqueue(mData, survey_identifier)

        if (mData.mStatus == Consts.ENQUEUE_NOT_SYNC) {

            // Runs SincronizeService once on an unmetered network within an hour; it is not kept
            // across reboots, and an already scheduled task with this tag is left in place.
            val task: Task = OneoffTask.Builder()
                    .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                    .setRequiresCharging(false)
                    .setService(SincronizeService::class.java)
                    .setExecutionWindow(0, 3600L)
                    .setTag(Consts.DATA_ENCUESTA)
                    .setUpdateCurrent(false)
                    .setPersisted(false)
                    .build()
            GcmNetworkManager.getInstance(mContext).schedule(task)

            Timber.i("TASKK GENERATED ${task.tag}")

        }
    }

    /**
     * Reports the first measurement row for the assignment to the view; mView must be non-null
     * here.
     */
    fun getMeasurementData(assigmentId: Int) {
        val daoMeasurement = DaoMeasurement(mContext)

        val data = daoMeasurement.getData(assigmentId)

        if (data!!.count > 0) {
            // The cursor starts before the first row, so this moves to the first row.
            if (data.moveToNext()) {
                mView!!.onSurveyMeasurement(data.getString(data.getColumnIndex("measurement_data")), true)
            } else {
                mView!!.onSurveyMeasurement(success = false)
            }
        } else {
            mView!!.onSurveyMeasurement(success = false)
        }
        data.close()
        daoMeasurement.closeDb()
    }

    /**
     * Only the latest subscription is disposed, because sendRequest replaces the upload's
     * disposable in mCall.
     */
    fun unSusbcribeObservable() {
        mCall?.dispose()
    }
}

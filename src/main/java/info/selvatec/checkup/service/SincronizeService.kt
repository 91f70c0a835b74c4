/*
 * Background task that, when the device is online, reads queued survey answers from local storage,
 * uploads each photo answer, swaps its local path for the returned address, then posts all answers
 * in one request and marks the queued rows as synced. Control passes getEnqueueData,
 * sendDataAnswers, sendRequestToServer, changeStateEnqueue, each started from the previous step's
 * subscriber on a new thread. Consts.HAS_SINCRONIZED is set false when the queue is empty and true
 * after a successful post.
 */
package info.selvatec.checkup.service

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.TaskParams
import com.google.gson.Gson

import info.selvatec.checkup.data.dao.DaoEnqueue
import info.selvatec.checkup.model.EnqueueData
import info.selvatec.checkup.model.ErrorResponse
import info.selvatec.checkup.model.ResponsePhotoUpload
import info.selvatec.checkup.model.SurveyAnswerRequest
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.compressPhotoForPart
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

import me.alexrs.prefs.lib.Prefs

import org.json.JSONObject

import rx.schedulers.Schedulers

import timber.log.Timber

class SincronizeService : GcmTaskService() {

    var mLocalBroadCast: LocalBroadcastManager? = null
    var mDaoEnqueue: DaoEnqueue? = null
    /**
     * Built with the stored user token, or an empty one if none is stored; sendDataAnswers
     * rebuilds it on each sync, and sendRequestToServer uses that instance.
     */
    var api: Api? = null

    override fun onInitializeTasks() {
        super.onInitializeTasks()
        mLocalBroadCast = LocalBroadcastManager.getInstance(applicationContext)
        mDaoEnqueue = DaoEnqueue(applicationContext)
        api = retrofit(token = Prefs.with(applicationContext)
                .getString(Consts.PREF_USER_TOKEN, ""))
                .create(Api::class.java)
        Timber.i("INIT")
    }

    override fun onRunTask(taskParams: TaskParams): Int {
        if (isConnectingToInternet()) {
            getEnqueueData()
            // Success is returned once the queue read has started, so a later failure of an upload
            // or of the post does not cause a reschedule.
            return GcmNetworkManager.RESULT_SUCCESS
        }else {
            return GcmNetworkManager.RESULT_RESCHEDULE
        }
    }

    fun getEnqueueData()
    {
        val enqueue = DaoEnqueue(applicationContext)
        try
        {
            // If getDataEnqueue returns null, nothing is subscribed and the method ends without
            // logging.
            enqueue.getDataEnqueue()?.subscribeOn(Schedulers.newThread())
                    ?.subscribe({
                var mList: MutableList<EnqueueData> = mutableListOf()
                var cursor = it.run()
                    while (cursor!!.moveToNext()) {
                        val mId = cursor.getInt(cursor.getColumnIndex("_id"))
                        val mData = cursor.getString(cursor.getColumnIndex("data_"))
                        val mType = cursor.getString(cursor.getColumnIndex("data_type"))
                        val mStatus = cursor.getString(cursor.getColumnIndex("data_status"))
                        var mModel = EnqueueData(mData, mType, mStatus)
                        // The row _id is kept so that changeStateEnqueue can later mark that exact
                        // row.
                        mModel.id = mId
                        mList.add(mModel)
                    }
                    cursor.close()

                    if (mList.isNotEmpty()) sendDataAnswers(mList)
                    else {
                        Timber.i("Nada que sincronizar...")
                        Consts.HAS_SINCRONIZED = false
                    }
                }, {
                    Timber.e(it,it.message)
                })
        }catch (e: Exception) {
            Timber.e(e,e.message)
        }
    }

    fun sendDataAnswers(mList : MutableList<EnqueueData>){
        api = retrofit(token = Prefs.with(applicationContext)
                .getString(Consts.PREF_USER_TOKEN, ""))
                .create(Api::class.java)
        // Each row's data_ column holds one assignment as JSON; all of them are sent together in a
        // single request.
        val mListRequest = mList.map { Gson().fromJson(it.mData,
                SurveyAnswerRequest.assignment::class.java) }.toMutableList()

        var photoAnswers = arrayListOf<SurveyAnswerRequest.assignment.question>().apply {
            mListRequest.forEach {
                it.answers.forEach {
                    it.questions.filter { it.question_type_id == Consts.QUESTION_TYPE_PHOTO }
                            .apply {
                                // Here the receiver is the read-only filtered List, which has no
                                // addAll, so the call goes to the outer ArrayList; photo questions
                                // are gathered in queue order, e.g. assignments with photos [A,B]
                                // and [C] give [A,B,C].
                                addAll(this)
                            }
                }
            }
        }

        val observables = arrayListOf<Observable<ResponsePhotoUpload>>()
        // One upload per photo answer, on the answers' photo route; its first address is the photo's.
        photoAnswers.forEach { answer ->
            observables.add(api!!.uploadPhotoAnswer(arrayListOf(applicationContext.compressPhotoForPart(File(answer.value), "photos[]")))
                    .map { JSONObject(it.string()).run { ResponsePhotoUpload(getBoolean("success"), optString("msg"),
                            ErrorResponse("", ""), getJSONArray("photos").getString(0)) } })
        }

        // Index into photoAnswers; concat runs the uploads one after another and emits their
        // results in order, so results 0,1,2 land on A,B,C.
        var position = 0
        if (observables.isNotEmpty()){
            Observable.concat(observables)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                    .doOnComplete {
                        // Runs only after every upload has emitted; if any upload fails, concat
                        // errors, nothing is posted and no row is marked.
                        sendRequestToServer(SurveyAnswerRequest(mListRequest), mList)
                    }
                    .doOnNext {
                        // The photo questions are the request's own objects, so the request
                        // carries the uploaded address.
                        photoAnswers[position].value = it.photo
                        position ++
                    }.subscribe({ Timber.i("SUBS " + it.photo) },
                            { Timber.e(it,it.message) })
        }
        else
            sendRequestToServer(SurveyAnswerRequest(mListRequest), mList)
    }

    fun sendRequestToServer(mSurveyAnswerRequest : SurveyAnswerRequest, mList : MutableList<EnqueueData>) {
        api?.sendSurveyAnswers(mSurveyAnswerRequest)
                ?.subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    // When success is false, no row is updated and HAS_SINCRONIZED is left as it
                    // was.
                    if (it.success) {
                        Consts.HAS_SINCRONIZED = true
                        changeStateEnqueue(mList)
                    }
                }, {
                    Timber.e(it,it.message)
                })
    }

    fun changeStateEnqueue(mList : MutableList<EnqueueData>) {
        val enqueue = DaoEnqueue(applicationContext)
        // Runs on the main thread because of observeOn above, and marks each posted row by its id
        // with ENQUEUE_SYNC.
        mList.forEach { data ->
            enqueue.updateDataEnqueue(data.id, Consts.ENQUEUE_SYNC)
            Timber.i("Actualiza el # ${data.id}")
        }
    }

}

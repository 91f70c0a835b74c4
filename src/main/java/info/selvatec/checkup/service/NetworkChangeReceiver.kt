/*
 * Uploads queued survey answers when a connectivity broadcast reports a connection, and tells a
 * visible login screen that the network is back. onReceive rebuilds the DAO, local broadcaster and
 * API client on each broadcast. getEnqueueData then reads the queue, and sendDataAnswers uploads
 * any photo files first and swaps their local paths for the server's. sendRequestToServer posts
 * the answers, and changeStateEnqueue marks the rows as synced. The shared Consts.HAS_SINCRONIZED
 * flag gates the sync: it is set after a successful post and cleared when the queue is empty.
 */
package info.selvatec.checkup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoEnqueue
import info.selvatec.checkup.model.EnqueueData
import info.selvatec.checkup.model.ResponseRequest
import info.selvatec.checkup.model.SurveyAnswerRequest
import info.selvatec.checkup.ui.activity.LoginActivity
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.compressPhotoForPart
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

import me.alexrs.prefs.lib.Prefs

import okhttp3.MultipartBody

import org.json.JSONObject

import rx.schedulers.Schedulers

import timber.log.Timber

class NetworkChangeReceiver: BroadcastReceiver() {

    private var mDaoEnqueue: DaoEnqueue? = null
    private var mLocalBroadCast: LocalBroadcastManager? = null
    var api: Api? = null


    override fun onReceive(context: Context, intent: Intent) {
        mLocalBroadCast = LocalBroadcastManager.getInstance(context)
        mDaoEnqueue = DaoEnqueue(context)
        api = retrofit(token = Prefs.with(context).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
        // Sync starts only if the "reason" extra equals "connected" and HAS_SINCRONIZED is false;
        // any other broadcast does nothing here.
        if (!Consts.HAS_SINCRONIZED && context.isConnectingToInternet() && intent.extras.get("reason") == "connected")
            getEnqueueData(context)
        // This is independent of the sync branch, so a visible login screen is notified even when
        // no sync starts.
        if (LoginActivity.isActivityVisible && context.isConnectingToInternet() && intent.extras.get("reason") == "connected") {
            val broadCastIntent = Intent(Consts.BROAD_NETWORK_CHANGE)
            broadCastIntent.putExtra(Consts.BROAD_NETWORK_CHANGE, true)
            mLocalBroadCast?.sendBroadcast(broadCastIntent)
        }
    }

    private fun getEnqueueData(context: Context){
        // The try covers only setting up the subscription; failures inside the asynchronous query
        // reach the error callback instead.
        try {
            // The queue query runs on a new thread to keep database reads off the main thread. Only
            // its first result is taken, so marking the sent rows does not run it again.
            this.mDaoEnqueue?.getDataEnqueue()?.first()?.subscribeOn(Schedulers.newThread())?.subscribe({query ->
                val cursor = query.run()
                val mList = arrayListOf<EnqueueData>()
                while (cursor?.moveToNext()!!){
                    val id = cursor.getInt(cursor.getColumnIndex("_id"))
                    val data = cursor.getString(cursor.getColumnIndex("data_"))
                    val type = cursor.getString(cursor.getColumnIndex("data_type"))
                    val status = cursor.getString(cursor.getColumnIndex("data_status"))
                    // Each row keeps its row id, which changeStateEnqueue later uses to mark that
                    // row synced.
                    val mData = EnqueueData(data, type, status)
                    mData.id = id
                    mList.add(mData)
                }
                cursor.close()
                if(!mList.isEmpty())
                    sendDataAnswers(mList, context)
                else{
                    Timber.i("Nada que sincronizar...")
                    // Clearing the flag lets a later connected broadcast query the queue again.
                    Consts.HAS_SINCRONIZED = false
                }
            }){ err ->
                Timber.e(err, err.message) }

        } catch (e: Exception) {
            Timber.e(e, e.message)
        }
    }

    private fun sendDataAnswers(mList: List<EnqueueData>, context: Context){
        // Each row's data column holds one assignment as JSON, and the list keeps row order, so
        // the request lines up with mList.
        var mListRequest = mList.map {
            Gson().fromJson(it.mData, SurveyAnswerRequest.assignment::class.java)
        }.toMutableList()
        // Photo questions are collected by reference, so setting their value later changes the
        // objects inside mListRequest.
        val mListImages = arrayListOf<SurveyAnswerRequest.assignment.question>()
        for(item in mListRequest){
            for(answer in item.answers){
                mListImages.addAll(answer.questions.filter { it.question_type_id == Consts.QUESTION_TYPE_PHOTO })
            }
        }
        if(!mListImages.isEmpty()){
            val parts = arrayListOf<MultipartBody.Part>()
            for(image in mListImages){
                // At this point value holds a local file path; every file becomes a compressed
                // part under the same "photos[]" name.
                parts.add(context.compressPhotoForPart(File(image.value), "photos[]"))
            }
            this.api?.uploadPhotoAnswer(parts)
                ?.subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                ?.doOnComplete {
                    // This runs only after the response has been handled and the stream completes,
                    // so the request carries server paths. After an upload error it never runs,
                    // nothing is posted and the rows stay queued.
                    sendRequestToServer(SurveyAnswerRequest(assignments = mListRequest), mList)
                }
                ?.subscribe({ response ->
                    val obj = JSONObject(response.string())
                    // The "photos" array is read as one path per uploaded part, in the same order
                    // as mListImages.
                    val array = obj.getJSONArray("photos")
                    for(i in 0 until array.length()){
                        // The i-th returned path replaces the local file path of the i-th photo
                        // question, which is the request's own object.
                        mListImages[i].value = array.get(i).toString()
                    }
                },{ err ->
                    Timber.e("err", err.localizedMessage)
                    // The error callback runs off the main thread, so the toast is posted to the
                    // main looper.
                    Handler(Looper.getMainLooper()).post{
                        Toast.makeText(context, context.getString(R.string.response_failure_uploading_pic_survey, err.message), Toast.LENGTH_LONG).show()
                    }
                })
        }else
            sendRequestToServer(SurveyAnswerRequest(assignments = mListRequest), mList)
    }

    private fun sendRequestToServer(item: SurveyAnswerRequest, mList: List<EnqueueData>){
        // The post runs on a new thread, and its result is handled on the main thread.
        val response: io.reactivex.Observable<ResponseRequest>? = this.api?.sendSurveyAnswers(item)?.subscribeOn(io.reactivex.schedulers.Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
        response?.subscribe({ response ->
            if(response.success){
                // The flag is set before the rows are marked, so the next connected broadcast
                // skips syncing; an unsuccessful response leaves the flag and the rows unchanged.
                Consts.HAS_SINCRONIZED = true
                changeStateEnqueue(mList)
            }
        }){ err -> Timber.e(err, err.message) }
    }

    private fun changeStateEnqueue(mList: List<EnqueueData>){
        for(item in mList){
            this.mDaoEnqueue?.updateDataEnqueue(item.id, Consts.ENQUEUE_SYNC)
            Timber.i("Actualiza el # ${item.id}")
        }
    }
}

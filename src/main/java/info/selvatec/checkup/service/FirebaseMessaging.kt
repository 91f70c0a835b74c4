/*
 * Handles incoming Firebase data messages whose "data" entry is a JSON string, choosing what to do
 * from its notification_type. Chat messages go either to a visible chat screen by local broadcast
 * or to a notification. Assignment deletions remove the local survey and its alarms. New and
 * updated assignments addressed to the stored user are fetched from the server, saved or updated
 * locally, then announced with a notification and a local broadcast. onCreate must run first,
 * because it creates the survey DAO and broadcast manager that the handlers reach through
 * null-safe calls.
 */
package info.selvatec.checkup.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoAlarms
import info.selvatec.checkup.data.dao.DaoSurvey
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Messages
import info.selvatec.checkup.model.User
import info.selvatec.checkup.ui.activity.ChatActivity
import info.selvatec.checkup.ui.activity.EncuestaDetailActivity
import info.selvatec.checkup.ui.activity.MainActivity
import info.selvatec.checkup.utils.ChatNotificationUtils
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.NotifyWithBroadCast
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import me.alexrs.prefs.lib.Prefs

import okhttp3.ResponseBody

import org.json.JSONObject

import timber.log.Timber

class FirebaseMessaging : FirebaseMessagingService() {

    var mDaoSurveys: DaoSurvey? = null
    var mLocalBroadCast: LocalBroadcastManager? = null
    /**
     * Holds the subscription of the latest assignment request; each new request overwrites it.
     */
    var mCall: Disposable? = null
    var mUser: User? = null

    override fun onCreate() {
        super.onCreate()
        mDaoSurveys = DaoSurvey(applicationContext)
        mLocalBroadCast = LocalBroadcastManager.getInstance(this)
    }

    /**
     * The stored user is read again from preferences on every message, so the user_id check in
     * decodeDataNotification matches the current login. For an empty string Gson returns null,
     * which leaves mUser null and skips all user-specific handling.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val mUserStr = Prefs.with(applicationContext).getString(Consts.PREF_USER_DATA, "")
        mUser = Gson().fromJson(mUserStr, User::class.java)

        if (remoteMessage.data != null) {
            decodeDataNotification(remoteMessage.data["data"])
        }
    }

    override fun onMessageSent(msgId: String?) {
        super.onMessageSent(msgId)

    }

    /**
     * The type checks are independent ifs, so a delete-assignment message runs the local cleanup
     * and, when user_id matches, also the notification step. Malformed JSON or a missing key
     * throws, and the catch logs it and stops the remaining steps.
     */
    private fun decodeDataNotification(mData: String?) {
        try {
            val obj = JSONObject(mData)
            val type = obj.getInt("notification_type")
            var mIdAssigment = 0

            if (type == Consts.NOTI_TYPE_NEW_MESSAGE) {
                addChatMessage(obj)
            }

            Timber.i("TYPE " + type)

            // The survey and its alarms are removed locally before the user_id check below, and
            // whether or not that check passes.
            if (type == Consts.NOTI_TYPE_DELETE_ASSIGNMENT) {
                mIdAssigment = obj.getInt("assignment_id")
                var result = mDaoSurveys?.deleteSurvey(mIdAssigment)
                Timber.i("Eliminar  " + result)
                CancelAlarms(this, mIdAssigment).execute()
            }

            // A payload without user_id throws here and ends in the catch, after the steps above
            // have already run.
            if (mUser != null && mUser!!.user_id == obj.getInt("user_id")) {
                mIdAssigment = obj.getInt("assignment_id")
                if (type == Consts.NOTI_TYPE_NEW_ASSIGNMENT) {
                    sendRequestAssignment(mIdAssigment)
                }
                if (type == Consts.NOTI_TYPE_DELETE_ASSIGNMENT) {
                    val mIntent = Intent(applicationContext, MainActivity::class.java)
                    NotifyWithBroadCast(applicationContext).showNotification(mIntent, resources.getString(R.string.noti_assignment_delete_title), resources.getString(R.string.noti_assignment_delete_content), mIdAssigment)
                    val broadCastIntent = Intent(Consts.BROAD_ASSIGMENT_KEY)
                    broadCastIntent.putExtra(Consts.DATA_ASSIGNMENT, true)
                    mLocalBroadCast?.sendBroadcast(broadCastIntent)
                }
                if (type == Consts.NOTI_TYPE_UPDATE_ASSIGNMENT) {
                    Timber.i("Success Editar noti " + type)
                    // An update fetches the assignment again and cancels its alarms; the alarm
                    // deletion runs as a background task and does not wait for the request to
                    // finish.
                    sendRequestAssignment(mIdAssigment, true)
                    CancelAlarms(this, mIdAssigment).execute()
                }
            }
        } catch (e: Exception) {
            Timber.e(e, e.message)
        }
    }

    /**
     * With mUpdate false the fetched assignment is inserted as a new local survey. With true, the
     * stored survey data is overwritten and the update strings are used for the notification.
     */
    private fun sendRequestAssignment(mIdAssignment: Int, mUpdate: Boolean = false) {
        val api = retrofit(token = Prefs.with(applicationContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)

        var isSuccess = false
        var assignment: Assignments? = null
        var mTitle = ""
        var mContent = ""

        // The subscribe success handler receives the response before doOnComplete runs, so
        // isSuccess and assignment, captured in these locals, are already set when the
        // notification block reads them. On a network error, a false "success" flag or a parse
        // failure, isSuccess stays false and no notification or broadcast is sent.
        mCall = api.getAssignment(mIdAssignment)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.from(Looper.getMainLooper()))
                .doOnComplete {
                    if (isSuccess) {
                        val mIntent = Intent(applicationContext, EncuestaDetailActivity::class.java)
                        mIntent.putExtra(Consts.DATA_DETAIL, assignment)
                        mIntent.putExtra(Consts.DATA_IS_FROM_NOTI, true)
                        if (mUpdate) {
                            mContent = resources.getString(R.string.noti_assignment_update_content, assignment?.professional_name)
                            mTitle = resources.getString(R.string.noti_assignment_update_title)
                        } else {
                            mContent = resources.getString(R.string.noti_assignment_new_content, assignment?.professional_name)
                            mTitle = resources.getString(R.string.noti_assignment_new_title)
                        }

                        NotifyWithBroadCast(applicationContext).showNotification(mIntent, mTitle, mContent, assignment!!.id)
                        val broadCastIntent = Intent(Consts.BROAD_ASSIGMENT_KEY)
                        broadCastIntent.putExtra(Consts.DATA_ASSIGNMENT, true)
                        mLocalBroadCast?.sendBroadcast(broadCastIntent)
                    }
                }
                .subscribe({ response: ResponseBody ->
                    try {
                        val obj = JSONObject(response.string()).apply {
                            Timber.i("Suscribe " + this)
                        }

                        if (obj.getBoolean("success")) {
                            val assignmentString = obj.getString("assignment")
                            assignment = Gson().fromJson(assignmentString, Assignments::class.java)

                            if (!mUpdate){
                                // A new assignment is inserted only if it is not already stored,
                                // so a repeated push does not create a duplicate survey row.
                                addSurveytoLocal(assignment!!)
                            } else {
                                val result: Int? = mDaoSurveys?.updateSurvey(assignment!!.id, Gson().toJson(assignment))
                                Timber.d("RESULT UPDATE " + result)
                            }
                            isSuccess = true
                        }
                    } catch (e: Exception) {
                        Timber.d(e, e.message)
                    }

                }, { mError: Throwable ->
                    Timber.e(mError, mError.message)
                })
    }

    /**
     * Builds a pending survey row that holds the whole assignment serialized as JSON, with a fresh
     * random UUID string in survey_current_responses. The duplicate check by survey_id and
     * assignment_id and the insert are wrapped so that DAO failures are only logged.
     */
    private fun addSurveytoLocal(mAssigment: Assignments) {
        val mRandomUUID = UUID.randomUUID()
        val mValues = ContentValues()
        mValues.put("survey_status", Consts.LOCAL_STATE_PEND)
        mValues.put("survey_id", mAssigment.survey_id)
        mValues.put("assignment_id", mAssigment.id)
        mValues.put("survey_data", Gson().toJson(mAssigment))
        mValues.put("survey_current_responses", mRandomUUID.toString())
        try {
            val mAlreadyAdded = mDaoSurveys!!.alreadyAdded(mAssigment.survey_id, mAssigment.id)
            if (!mAlreadyAdded) {
                mDaoSurveys?.addSurvey(mValues)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * While the chat screen is visible the message is handed to it by local broadcast instead of a
     * notification. Otherwise a one-line inbox-style notification is shown, with 1 as the last
     * argument.
     */
    private fun addChatMessage(jsonObject: JSONObject) {
        val messages = Messages()
        messages.mFrom = jsonObject.getInt("patient_entity_professional_id_from")
        messages.mTo = jsonObject.getInt("user_id")
        messages.mMessage = jsonObject.getString("message")
        messages.mIsReaded = Consts.MESSAGE_NOT_READED

        if (ChatActivity.isActivityVisible) {
            val broadCastIntent = Intent(Consts.BROAD_CHAT_KEY)
            broadCastIntent.putExtra("chat", messages)
            mLocalBroadCast?.sendBroadcast(broadCastIntent)
        } else {
            NotificationCompat.InboxStyle().let { inboxStyle ->
                inboxStyle.addLine(messages.mMessage)
                ChatNotificationUtils(applicationContext).showNotification(messages, inboxStyle, 1)
            }
        }
    }

    /**
     * Deletes the assignment's alarms off the main thread; execute() starts it, and callers never
     * wait for it to finish.
     */
    class CancelAlarms(context: Context, var assignmentId: Int) : AsyncTask<Void, Void, Void>() {
        var context: Context? = context

        override fun doInBackground(vararg p0: Void?): Void? {
            DaoAlarms(context!!).deleteAlarms(assignmentId)
            return null
        }
    }
}

package info.selvatec.checkup.ui.presenter

import android.content.Context

import info.selvatec.checkup.data.dao.DaoMessages
import info.selvatec.checkup.model.Messages
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.view.ChatView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.retrofit

import org.json.JSONObject

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import me.alexrs.prefs.lib.Prefs

import timber.log.Timber

/**
 * Project Checkup
 *
 */

class ChatPresenter (val mChatView : ChatView, val mContext : Context) {

    /**
     * The token is read once, when the presenter is built, with an empty string when none is
     * stored; a token saved later reaches only presenters created afterwards.
     */
    val api : Api = retrofit(token = Prefs.with(mContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
    val mDao : DaoMessages = DaoMessages(mContext)

    /**
     * Method to load all messages of specified conversation
     * @param mIdUser : id of user
     * @param mIdCurrent: id of current user
     * */
    fun loadMessages(mIdUser: Int, mIdCurrent: Int) {
        mChatView.showLoading()
        //First we load messages from database and update view
       mDao.getMessages(mIdUser, mIdCurrent)?.observeOn(AndroidSchedulers.mainThread())
               ?.subscribeOn(Schedulers.computation())
               ?.subscribe({query ->
                   query.run().run {
                       // An empty result skips onChatLoaded, so the view keeps whatever list it
                       // already shows.
                       when(this!!.count){
                           0 -> {

                           }else -> {
                               val list = arrayListOf<Messages>()
                               // moveToNext starts from before the first row, so each row of the
                               // result is read once, in cursor order.
                               while (this.moveToNext()){
                                   val mess = Messages()
                                   // These column names must match the query in DaoMessages;
                                   // getColumnIndex gives -1 for a missing column.
                                   mess.mFrom = this.getInt(this.getColumnIndex("fromId"))
                                   mess.mTo = this.getInt(this.getColumnIndex("toId"))
                                   mess.mMessage = this.getString(this.getColumnIndex("message"))
                                   mess.mDate = this.getString(this.getColumnIndex("date"))
                                   list.add(mess)
                               }
                               mChatView.onChatLoaded(list)
                           }
                       }
                       close()
                   }
                   // Runs after both the empty and the non-empty result.
                   mChatView.hideLoading()
               }, { e -> Timber.e(e, e.message); mChatView.hideLoading(true, e.message) })
    }

    /**
     * Method to save message into database
     * @param mMessage : object to be saved
     * */

    fun addMessage(mMessage: Messages){
        mDao.addMessage(mMessage).run {
            Timber.d("RESULT ADD MESS $this")
            // Only a result above zero notifies the view; zero or a negative result leaves it
            // unchanged.
            if (this!! > 0L) {
                mChatView.onMessageAdded(true)
            }
        }
    }

    /**
     * Method to update message state to readed
     * */
    fun updateReaded(mId: Int, mIdProfessional: Int){
        Timber.i(mDao.updateReaded(mId, mIdProfessional).toString())
    }

    /**
     * Method to request a new firebase token from server and save it
     * */

    fun refreshToken() {
        mChatView.showLoading()
        api.refreshToken()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    mChatView.hideLoading()
                    // A body that is not JSON or lacks firebase_token is printed and reported as a
                    // failed refresh.
                    try {
                        val jsonObject = JSONObject(t.string())
                        Prefs.with(mContext).save(Consts.PREF_USER_TOKEN_FIREBASE, jsonObject.getString("firebase_token"))
                        mChatView.onTokenRefreshed(true)
                    } catch (ex:Exception){
                        ex.printStackTrace()
                        mChatView.onTokenRefreshed(false, ex)
                    }
                }, {e ->
                    e.printStackTrace()
                    mChatView.hideLoading(true)
                    mChatView.onTokenRefreshed(false, e)
                })
    }
}

/*
 * Shows a chat notification for an incoming message, titled with the sender's name when the sender
 * is found in the local professionals store. The sender lookup is asynchronous: the DAO returns a
 * stream whose item is run to get a cursor, and the notification is built inside that callback, so
 * showNotification returns before anything is shown. Any exception while reading the cursor or
 * posting is logged rather than thrown.
 */
package info.selvatec.checkup.utils

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoProfesionals
import info.selvatec.checkup.model.Messages
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.ui.activity.ChatActivity
import info.selvatec.checkup.ui.activity.MainActivity
import timber.log.Timber

class ChatNotificationUtils(val mContext: Context) {
    fun showNotification(mMessage: Messages, mInboxStyle:NotificationCompat.InboxStyle? = null, mListSize:Int? = null){
        val mDao = DaoProfesionals(mContext)
        var mIntent : Intent = Intent(mContext,ChatActivity::class.java)
        mIntent.putExtra(Consts.DATA_IS_FROM_NOTI,true)
        // subscribe runs only if getProfesionals returns non-null; a null result means no
        // notification at all.
        mDao.getProfesionals(mMessage.mFrom)?.subscribe({ mProfessional ->
            var mTitle:String
            val cursor = mProfessional.run()
            try {
                if (cursor?.moveToFirst()!!){
                    // The row's profesional_data column holds the professional as JSON, which Gson
                    // parses so it can be passed to ChatActivity.
                    val mData = cursor.getString(cursor.getColumnIndex("profesional_data"))
                    val mProf: Professionals  = Gson().fromJson<Professionals>(mData, Professionals::class.java)
                    mIntent.putExtra(Consts.DATA_PROFESSIONAL,mProf)
                    mTitle = "${mProf.first_name} ${mProf.last_name}"
                }else{
                    // Unknown sender: open the main screen on the chat section instead
                    mTitle = mContext.getString(R.string.noti_new_message)
                    mIntent = Intent(mContext,MainActivity::class.java)
                    mIntent.putExtra(Consts.BROAD_CHAT_KEY,true)
                }
                cursor.close()
                NotifyWithBroadCast(mContext).showNotification(mIntent,
                        mTitle,
                        mMessage.mMessage,
                        mMessage.mFrom,
                        mInboxStyle,
                        mListSize)
            }catch (e:Exception){
                Timber.e(e,e.message)
            }
        },{
            Timber.e(it,"Error al mostrar notificacion en chat ${it.message}")
        })

    }
}

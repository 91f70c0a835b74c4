/*
 * Builds and posts status-bar notifications through the system NotificationManager obtained from
 * the constructor's context. showProgressNotification and showNotification each rebuild the shared
 * builder field from scratch and then post it under an id. On API 26 and above, each of them first
 * registers the high-importance channel. hideNotification removes a notification by its id. No
 * call order is required, but the builder and channel fields only hold whatever the most recent
 * call built.
 */
package info.selvatec.checkup.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import info.selvatec.checkup.R
import info.selvatec.checkup.ui.activity.MainActivity

class NotifyWithBroadCast(
        val mContext: Context
) {
    /**
     * Default notification ringtone URI, looked up once per instance and attached to every builder
     * these methods create.
     */
    val mNotiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    /**
     * Timings in milliseconds that alternate wait and vibrate: wait 250, vibrate 250, wait 250,
     * vibrate 250, wait 250.
     */
    val mVibratePattern = longArrayOf(250, 250, 250, 250, 250)

    /**
     * Both the channel creation and the API 26 builders use this one id, so every notification
     * from this class lands on the same channel.
     */
    private val mChannelID = "com.ticsocial.checkup"
    private val mDescription = "Notifications"

    val mNotificationManager: NotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Assigned only by showNotification and showProgressNotification on API 26 and above; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mNotificationChannel: NotificationChannel
    /**
     * Replaced on every posting call, so it only reflects the last notification built.
     */
    lateinit var builder: Notification.Builder

    fun showProgressNotification(mComplete: Boolean = false) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A notification on a channel not yet created is dropped, so the channel is made here too.
            mNotificationChannel = NotificationChannel(mChannelID, mDescription, NotificationManager.IMPORTANCE_HIGH)
            mNotificationChannel.enableLights(true)
            mNotificationChannel.lightColor = Color.BLUE
            mNotificationChannel.enableVibration(true)
            mNotificationManager.createNotificationChannel(mNotificationChannel)

            builder = Notification.Builder(mContext, mChannelID)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_checkup_logo_orange)
                    .setVibrate(mVibratePattern)
                    .setSound(mNotiSound)
        } else {
            builder = Notification.Builder(mContext)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_checkup_logo_orange)
                    .setVibrate(mVibratePattern)
                    .setSound(mNotiSound)
        }

        // Clears any earlier upload notification before the new state is posted under the same
        // fixed id.
        mNotificationManager.cancel(Consts.NOTI_CODE_UPLOAD_PHOTO)

        builder.setContentTitle(mContext.getString(R.string.loading_photo_title))

        // While uploading, auto-cancel is switched off so a tap does not dismiss it, and
        // setProgress(0, 0, true) shows an indeterminate bar. The complete state keeps auto-cancel
        // on and shows no bar.
        if(!mComplete){
            builder.setContentText(mContext.getString(R.string.loading_photo_content))
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
        } else {
            builder.setContentText(mContext.getString(R.string.loading_photo_complete))
        }

        mNotificationManager.notify(Consts.NOTI_CODE_UPLOAD_PHOTO, builder.build())
    }

    fun showNotification(mIntent: Intent,
                         mTitle: String,
                         mContent: String, mNotiCode: Int,
                         mInboxStyle: NotificationCompat.InboxStyle? = null,
                         mListSize: Int? = null) {

        // Puts MainActivity's declared parent chain beneath mIntent, so the pending intent opens
        // the target with that back stack.
        var mBuilder = TaskStackBuilder.create(mContext)
        mBuilder.addParentStack(MainActivity::class.java)
        mBuilder.addNextIntent(mIntent)

        // mNotiCode doubles as the request code. Posts with different codes keep separate intents,
        // while a repeated code overwrites the earlier intent's extras because of
        // FLAG_UPDATE_CURRENT.
        val resultPendingIntent: PendingIntent? = mBuilder.getPendingIntent(mNotiCode, PendingIntent.FLAG_UPDATE_CURRENT)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            mNotificationChannel = NotificationChannel(mChannelID, mDescription, NotificationManager.IMPORTANCE_HIGH)
            mNotificationChannel.enableLights(true)
            mNotificationChannel.lightColor = Color.BLUE
            mNotificationChannel.enableVibration(true)
            mNotificationManager.createNotificationChannel(mNotificationChannel)

            // BigTextStyle shows mContent both as the summary and as the expanded text.
            builder = Notification.Builder(mContext, mChannelID)
                    .setContentTitle(mTitle)
                    .setContentText(mContent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_checkup_logo_orange)
                    .setVibrate(mVibratePattern)
                    .setSound(mNotiSound)
                    .setStyle(Notification.BigTextStyle().setBigContentTitle(mTitle).setSummaryText(mContent).bigText(mContent))
                    .setContentIntent(resultPendingIntent)

            // A null mListSize leaves the count unset.
            if(mListSize != null) {
                builder.setNumber(mListSize)
            }

        } else {

            builder = Notification.Builder(mContext)
                    .setContentTitle(mTitle)
                    .setContentText(mContent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_checkup_logo_orange)
                    .setVibrate(mVibratePattern)
                    .setSound(mNotiSound)
                    .setStyle(Notification.BigTextStyle().setBigContentTitle(mTitle).setSummaryText(mContent).bigText(mContent))
                    .setContentIntent(resultPendingIntent)

            if(mListSize != null) {
                builder.setNumber(mListSize)
            }
        }
        // Posting with an id that is already shown replaces that notification.
        mNotificationManager.notify(mNotiCode, builder.build())
    }

    fun hideNotification(mId: Int) {
        mNotificationManager.cancel(mId)
    }
}

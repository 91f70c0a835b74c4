/*
 * Logs the photo URL extra of each broadcast it receives; any exception while reading it is caught
 * and logged as an error.
 */
package info.selvatec.checkup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import info.selvatec.checkup.utils.Consts

import timber.log.Timber

class NotificationBroadCast : BroadcastReceiver(){

    override fun onReceive(context: Context?, intent: Intent) {
        try {
            Timber.i(intent.extras.getString(Consts.DATA_PHOTO_URL))
        } catch (e: Exception) {
            Timber.e(e, e.message)
        }
    }

}

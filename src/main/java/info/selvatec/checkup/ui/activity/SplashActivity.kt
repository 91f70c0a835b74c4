/*
 * Startup screen that sets up Crashlytics crash reporting and logs the Firebase instance token
 * when created. On each resume it checks Google Play services. If they are available, it schedules
 * a one-off sync job and then opens the main screen when a user token is saved (counting the
 * login) or the login screen otherwise, and closes itself. If they are not available, it stays
 * open and shows the resolution dialog when the error is user-resolvable.
 */
package info.selvatec.checkup.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import com.google.firebase.iid.FirebaseInstanceId

import info.selvatec.checkup.data.dao.DaoEnqueue
import info.selvatec.checkup.service.SincronizeService
import info.selvatec.checkup.utils.Consts

import io.fabric.sdk.android.Fabric

import me.alexrs.prefs.lib.Prefs

import timber.log.Timber

class SplashActivity : BaseActivity() {

    var mDaoEnqueue: DaoEnqueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())

        val instanceID = FirebaseInstanceId.getInstance()
        Timber.i(instanceID.token)

    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it shows a
     * non-cancelable dialog, so the user must act on it. Errors that are not resolvable show
     * nothing and leave the splash in place.
     */
    private fun checkPlayServices(): Boolean{
        var available = false
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                val dialog = googleAPI.getErrorDialog(this, result, 2404)
                dialog.setCancelable(false)
                if(!dialog.isShowing) {
                    dialog.show()
                }
            }
        }else{
            available = true
        }
        return available
    }

    /**
     * Because the check runs in onResume, coming back to this screen after the Play services
     * dialog repeats it and can then go on to routing.
     */
    override fun onResume() {
        super.onResume()
        val available = checkPlayServices()
        Timber.i(available.toString())
        if (available){
            // Runs SincronizeService within 0 to 60 seconds on any network, not persisted across
            // reboots. setUpdateCurrent(false) keeps an already scheduled task with the same tag
            // instead of replacing it.
            val task: OneoffTask = OneoffTask.Builder()
                    .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                    .setRequiresCharging(false)
                    .setService(SincronizeService::class.java)
                    .setExecutionWindow(0, 60L)
                    .setTag(Consts.DATA_ENCUESTA)
                    .setUpdateCurrent(false)
                    .setPersisted(false)
                    .build()
            GcmNetworkManager.getInstance(this).schedule(task)

            // The default "" stands for no saved token, which routes to login.
            val user_token = Prefs.with(this).getString(Consts.PREF_USER_TOKEN, "")
            if (user_token.isNotEmpty()){
                // Incrementar el número de inicios de sesión
                val numberOfLogins = Prefs.with(this).getInt(Consts.PREF_NUMBER_OF_LOGINS,0)
                // For example, a stored count of 3 becomes 4, and the first start with a token
                // saves 1.
                Prefs.with(this).save(Consts.PREF_NUMBER_OF_LOGINS, numberOfLogins + 1)

                startActivity(Intent(this, MainActivity::class.java))
            }else{
                startActivity(Intent(this, LoginActivity::class.java))
            }
            // finish removes the splash from the back stack, so Back from the next screen does not
            // return here.
            finish()
        }
    }
}

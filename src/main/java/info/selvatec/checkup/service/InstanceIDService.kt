/*
 * Logs the refreshed Firebase instance ID token when it changes; the token is not stored or sent
 * anywhere here.
 */
package info.selvatec.checkup.service

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import timber.log.Timber

class InstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        FirebaseInstanceId.getInstance().let { mTokenNotification ->
            Timber.i(mTokenNotification.token)
        }
    }
}

/*
 * Drives the main screen: it signs the user out, restores the stored user for the view, and sends
 * the terms-acceptance value. The Api client is built once from the token saved in Prefs, and the
 * stored user JSON is also read once, when the presenter is constructed. Network calls subscribe
 * on a new thread and deliver their results on the main thread. There they show toasts or write
 * the patched user back to Prefs.
 */
package info.selvatec.checkup.ui.presenter

import android.content.Context
import android.provider.Settings
import android.widget.Toast

import com.google.gson.Gson

import info.selvatec.checkup.R
import info.selvatec.checkup.model.User
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.view.MainView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.alexrs.prefs.lib.Prefs

import org.json.JSONObject

import timber.log.Timber

@Suppress("DeferredResultUnused")
class MainPresenter(val mContext: Context, val mMainView: MainView) {

    val api = retrofit(token = Prefs.with(mContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
    /**
     * This is read only once, when the presenter is made, so updateProfileInfo writes its change
     * over this snapshot rather than over user data saved after that.
     */
    val mUserPref = Prefs.with(mContext).getString(Consts.PREF_USER_DATA, "")

    fun logOutUser() {
        // The view is told first, whatever the connection state; the server logout is only
        // attempted when the device is online.
        mMainView.onLogOut()

        if (mContext.isConnectingToInternet()){
            val androidID = Settings.Secure.getString(mContext.contentResolver,
                    Settings.Secure.ANDROID_ID)

            api.logOut(androidID)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        //the body can only be read once
                        val response = JSONObject(it.string())
                        // getBoolean and getJSONObject throw if the success or error fields are
                        // absent from the body.
                        if (response.getBoolean("success")){
                            Toast.makeText(mContext, R.string.response_success_logout, Toast.LENGTH_SHORT).show()
                        } else {
                            // A refused logout shows the server's error.msg text instead of the
                            // fixed success string.
                            Toast.makeText(mContext, response.getJSONObject("error").getString("msg"), Toast.LENGTH_SHORT).show()
                        }
                    }) {
                        // Transport and HTTP failures arrive here and show the throwable's
                        // message.
                        Toast.makeText(mContext, it.message, Toast.LENGTH_SHORT).show()
                        Timber.e(it, it.message)
                    }
        }
    }

    fun loadUserData() {
        // This is read fresh from Prefs rather than from mUserPref, so a user saved after
        // construction is seen; an empty value means nobody is logged in.
        val mUser = Prefs.with(mContext).getString(Consts.PREF_USER_DATA, "")
        if (mUser.isNotEmpty()){
            val user = Gson().fromJson(mUser, User::class.java)
            mMainView.onLoadView(user)
        } else {
            mMainView.onNoUserLogged()
        }
    }

    fun updateProfileInfo(mTyC: Int) {
        if (mContext.isConnectingToInternet()) {
            // onNext sets this flag and doOnComplete reads it; both run on the main thread after
            // observeOn, and onNext comes before completion, so the flag holds the server's answer
            // by then.
            var success = false

            api.updateTyC(mTyC)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        if (success) {
                            //upadte local data
                            if (mUserPref.isNotEmpty()) {
                                //update user data
                                val user = Gson().fromJson(mUserPref, User::class.java)
                                // Only tyc changes; every other field is written back as it stood
                                // in the construction-time snapshot.
                                user.tyc = mTyC

                                //Save User data for future logins
                                Prefs.with(mContext).save(Consts.PREF_USER_DATA, Gson().toJson(user))
                            }
                        }
                    }
                    .subscribe({
                        //upadte success state
                        success = it.success
                    }, {
                        success = false
                        Timber.e(it, it.message)
                    })
        }
    }
}

/*
 * Backs the profile screen: it shows the stored user, changes the password, uploads a new profile
 * photo and updates contact details. Each request goes through an Api client carrying the saved
 * token. It is subscribed on a new thread and observed on the main thread, where the view gets its
 * loading and result callbacks. After a successful photo or contact update, the stored user JSON
 * is decoded, patched and saved back to Prefs, so loadData and later logins see the change. Each
 * network action checks connectivity first and calls onNoInternet when offline.
 */
package info.selvatec.checkup.ui.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.google.gson.Gson

import id.zelory.compressor.Compressor

import info.selvatec.checkup.R
import info.selvatec.checkup.model.User
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.view.PerfilView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.NotifyWithBroadCast
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import me.alexrs.prefs.lib.Prefs

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import timber.log.Timber

@SuppressLint("CheckResult")
class PerfilPresenter(val mPerfilView: PerfilView, val mContext: Context) {

    val api = retrofit(token = Prefs.with(mContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
    /**
     * The stored user, read afresh on each use, so every local update below starts from the latest
     * saved copy.
     */
    val mUserPref: String get() = Prefs.with(mContext).getString(Consts.PREF_USER_DATA, "")
    /**
     * This holds only the photo upload subscription; the other requests keep no handle.
     */
    var mCall: Disposable? = null

    fun loadData() {
        // With no stored user, the view gets no callback at all.
        if (mUserPref.isNotEmpty()) {
            val user = Gson().fromJson(mUserPref, User::class.java)
            mPerfilView.onDataLoaded(user)
        }
    }

    fun changePassword(mOld:String, mNew: String) {
        if (mContext.isConnectingToInternet()) {
            mPerfilView.showLoading(R.string.loading_password_change)
            api.changePassword(mOld, mNew)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Loading is hidden before anything else in both the success and error
                        // paths, so it closes whatever the outcome.
                        mPerfilView.hideLoading()
                        try {
                            // The body is read once as a string; a missing success field throws,
                            // and the catch below turns that into a failure.
                            val body = JSONObject(it.string())
                            val success = body.getBoolean("success")
                            // A refused change gets the failure text with the server's message.
                            val message = if (success) mContext.getString(R.string.response_success_password_change)
                                    else mContext.getString(R.string.response_failure_password_change, body.optString("msg"))

                            mPerfilView.onPasswordUpdate(success, message)

                        } catch (e: Exception) {
                            // A parse failure is logged and reported to the view as a failure.
                            Timber.e(e, e.message)
                            mPerfilView.onPasswordUpdate(false, mContext.getString(R.string.response_failure_password_change, e.message))
                        }
                    }) {
                        // Network and HTTP errors put the throwable's message into the same
                        // failure text used for a refused change.
                        mPerfilView.hideLoading()
                        val message = mContext.getString(R.string.response_failure_password_change, it.message)
                        mPerfilView.onPasswordUpdate(false, message)
                        Timber.e(it, it.message)

                    }
        } else {
            mPerfilView.onNoInternet()
        }
    }

    fun changeProfilePic(file: File) {
        if (mContext.isConnectingToInternet()) {
            mPerfilView.showLoading(R.string.loading_photo_title)

            //Upload notification
            val uploadNoti = NotifyWithBroadCast(mContext)

            //Show notification
            uploadNoti.showProgressNotification()

            //compress
            val compressedImage = Compressor(mContext).compressToFile(file)

            //multipart body with the compressed image
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), compressedImage)
            // The part is named photo, and its file name keeps only the source extension: img.jpg
            // is sent as q_ph_.jpg, while the bytes come from the compressed file.
            val fileToUpload = MultipartBody.Part.createFormData("photo", "q_ph_.${ file.extension }", requestFile)
            // This stays empty unless the server reports success; doOnComplete uses it to decide
            // whether to store and show a new path.
            var photoPath = ""

            // The subscription is kept in mCall so the upload can be reached after this method
            // returns.
            mCall = api.updateProfilePhoto(fileToUpload)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        //update local data
                        mPerfilView.hideLoading()
                        // On a refused upload, onNext has already shown its toast, and neither
                        // Prefs nor the view gets a new photo.
                        if (photoPath.isNotEmpty()) {
                            //continuamos si tenemos un nuevo path
                            if (mUserPref.isNotEmpty()) {
                                //update user data
                                val user = Gson().fromJson(mUserPref, User::class.java)
                                // The new path is patched onto the latest saved user, leaving the
                                // other fields as stored.
                                user.photo = photoPath

                                //Save User data for future logins
                                Prefs.with(mContext).save(Consts.PREF_USER_DATA, Gson().toJson(user))
                            }

                            mPerfilView.onProfilePhotoUpdate(photoPath)
                        }
                    }
                    .subscribe({
                        // The progress notification is dismissed on every server answer, accepted
                        // or not.
                        uploadNoti.hideNotification(Consts.NOTI_CODE_UPLOAD_PHOTO)
                        if (it.success) {
                            photoPath = it.photo
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.response_failure_uploading_pic_survey, it.msg),
                                    Toast.LENGTH_LONG).show()
                        }
                    }) {
                        // On error, doOnComplete does not run, so loading and the notification are
                        // cleared here instead.
                        mPerfilView.hideLoading()
                        uploadNoti.hideNotification(Consts.NOTI_CODE_UPLOAD_PHOTO)
                        Timber.e(it, it.message)
                        // The toast is posted through a handler on the main looper rather than
                        // shown directly.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(mContext, mContext.getString(R.string.response_failure_uploading_pic_survey, it.message),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
        } else {
            mPerfilView.onNoInternet()
        }
    }

    fun updateProfileInfo(mEmail: String, mMobile: String, mPhone: String, mTyC: Int = 0) {
        if (mContext.isConnectingToInternet()) {
            mPerfilView.showLoading(R.string.loading_profile_info_update)
            var success = false

            // The values go to the server in the order phone, mobile, email, which differs from
            // this method's own parameter order.
            api.updateProfile(mPhone, mMobile, mEmail)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        // This uses the same flag pattern as the photo upload: onNext records the
                        // server's success and the following completion acts on it.
                        if (success) {
                            //upadte local data
                            if (mUserPref.isNotEmpty()) {
                                //update user data
                                val user = Gson().fromJson(mUserPref, User::class.java)
                                // The three contact fields are patched onto the latest stored
                                // user; the other fields keep their saved values.
                                user.mobile = mMobile
                                user.phone = mPhone
                                user.email = mEmail

                                //Save User data for future logins
                                Prefs.with(mContext).save(Consts.PREF_USER_DATA, Gson().toJson(user))
                            }

                            // The view hears of the update only when the server accepted it; a
                            // refusal just hides loading and shows no message.
                            mPerfilView.onProfileUpdate()
                        }
                    }
                    .subscribe({
                        //upadte success state
                        mPerfilView.hideLoading()
                        success = it.success
                    }, {
                        success = false
                        mPerfilView.hideLoading()
                        // Failures show the error_request_failure text filled with the throwable's
                        // message.
                        Toast.makeText(mContext, mContext.getString(R.string.error_request_failure, it.message), Toast.LENGTH_SHORT).show()
                        Timber.e(it, it.message)
                    })
        } else {
            mPerfilView.onNoInternet()
        }


    }
}

/*
 * Drives the login screen: it checks the form, fills the identification-type spinner, and sends
 * login and password-restore requests, reporting results to the LoginView or in Toasts. Each
 * network method checks connectivity, calls Api with subscribeOn a new thread and observeOn the
 * main thread, and hides loading in both the success and error callbacks. The type list is cached
 * in Prefs as JSON, so later calls skip the request. validateForm hands the view a User built from
 * the form, the same type that requestLogin takes, and a successful login stores the token, the
 * firebase token and the profile in Prefs.
 */
package info.selvatec.checkup.ui.presenter

import android.content.Context
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import info.selvatec.checkup.R
import info.selvatec.checkup.model.ResponseId
import info.selvatec.checkup.model.User
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.view.LoginView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit
import info.selvatec.checkup.utils.sanitizeInput

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.alexrs.prefs.lib.Prefs

import timber.log.Timber

/**
 * Project Checkup
 *
 */

class LoginPresenter (val mLoginView : LoginView, val mContext: Context){

    /**
     * retrofit() is called here without the token argument, unlike in ChatPresenter, so this
     * client is built before and apart from any token saved by requestLogin.
     */
    val api = retrofit().create(Api::class.java)

    /**
     * Method to request to server authentication
     * @param mUsuario : User object with information of user
     * */

    fun requestLogin(mUsuario: User) {
        mLoginView.showLoading(R.string.loading_login)
        // When offline, no request is made and the user sees only the no-internet Toast.
        if(mContext.isConnectingToInternet()){
            // Settings.Secure.ANDROID_ID is a per-device id from the platform, passed as the
            // fourth login argument next to the credentials.
            val android_id = Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)
            api.loginUser(mUsuario.identification_type_id, mUsuario.identification_number, mUsuario.password, android_id)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ responseLogin ->
                        mLoginView.hideLoading()
                        // An exception in this block, such as the !! on a null error when success
                        // is false, is shown as a Toast with its message and logged, and no login
                        // callback reaches the view.
                        try {
                            // A response with success false saves nothing and hands the view the
                            // error's message.
                            if(responseLogin.success){
                                Timber.i(Gson().toJson(responseLogin.profile))
                                // All three values are stored before onLoginSuccess, so screens
                                // opened next can read them; ChatPresenter reads PREF_USER_TOKEN
                                // when it is built.
                                Prefs.with(mContext).save(Consts.PREF_USER_TOKEN, responseLogin.token)
                                Prefs.with(mContext).save(Consts.PREF_USER_TOKEN_FIREBASE, responseLogin.firebase_token)
                                // The profile is stored as a Gson JSON string, so any code reading
                                // PREF_USER_DATA must parse it back with Gson.
                                Prefs.with(mContext).save(Consts.PREF_USER_DATA, Gson().toJson(responseLogin.profile))
                                mLoginView.onLoginSuccess()
                            } else mLoginView.onLoginFailed(responseLogin.error!!.msg)
                        }catch (ex:Exception){
                            Toast.makeText(mContext, ex.message, Toast.LENGTH_SHORT).show()
                            Timber.e(ex, ex.message)
                        }
                    },{
                        // On a network or parsing failure, the user sees only a Toast with the
                        // throwable's message; onLoginFailed is not called.
                        t ->
                        Toast.makeText(mContext, t.message, Toast.LENGTH_SHORT).show()
                        mLoginView.hideLoading()
                    })
        } else
            Toast.makeText(mContext, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
    }

    /**
     * Method to request from server all identification types, first this method check device storage,
     * if there is no created preference key or value of this key is empty it will be requested from server
     * a new list.
     * */

    fun loadSpinner(){
        // The empty default means there is no cached list, and the when below branches on that.
        val data = Prefs.with(mContext).getString(Consts.PREF_DOCUMENTS_TYPES, "")
        when(data.isEmpty()){
            true -> {
                if(mContext.isConnectingToInternet()){
                    mLoginView.showLoading(R.string.loading_id_types)
                    api.getIdentificationTypes()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                mLoginView.hideLoading()
                                // The list is cached only when success is true and it has items;
                                // an empty list or a failed response saves nothing, so the next
                                // call asks the server again.
                                when(response.success){
                                    true -> {
                                        when(response.identification_types.isEmpty()){
                                            false -> {
                                                Prefs.with(mContext).save(Consts.PREF_DOCUMENTS_TYPES, Gson().toJson(response.identification_types))
                                                // ArrayAdapter with simple_spinner_item shows each
                                                // Identification_Types through its toString().
                                                val adapter = ArrayAdapter(mContext,
                                                        android.R.layout.simple_spinner_item, response.identification_types)
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                                mLoginView.loadSpinner(adapter)
                                            }
                                            true -> {
                                                Toast.makeText(mContext, R.string.error_empty_data, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                    false -> {
                                        // If error is null, the !! throws inside the callback, and
                                        // RxJava passes that exception to the error callback
                                        // below, which shows the generic failure Toast.
                                        Toast.makeText(mContext, response.error!!.msg, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },{
                                error ->
                                mLoginView.hideLoading()
                                // error_request_failure is formatted with the id-types label as
                                // its argument, so the message names which request failed.
                                Toast.makeText(mContext, mContext.getString(R.string.error_request_failure,
                                        mContext.getString(R.string.error_param_request_id_types)), Toast.LENGTH_SHORT).show()
                                Timber.e(error, error.message)
                            })
                } else
                    Toast.makeText(mContext, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
            }
            false -> {
                // The TypeToken keeps the generic ArrayList type, so Gson builds
                // Identification_Types objects and not plain maps from the JSON saved in the
                // success branch.
                val mListType = object : TypeToken<ArrayList<ResponseId.Identification_Types>>(){}.type
                val lstId: List<ResponseId.Identification_Types> = Gson().fromJson(data, mListType)
                val adapter = ArrayAdapter(mContext,
                        android.R.layout.simple_spinner_item, lstId)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                mLoginView.loadSpinner(adapter)
            }
        }
    }


    /**
     * Method to validate login form
     * @param mDocument : document layout to be validated
     * @param mPassword : password layout to be validated
     * @param mSpinTipoDoc: id type
     * */
    fun validateForm(mDocument:TextInputLayout, mPassword:TextInputLayout, mSpinTipoDoc: Spinner?) {
        // With a null spinner, the method does nothing and reports no error.
        if (mSpinTipoDoc!=null){
            try {
                if (!mSpinTipoDoc.selectedItem.toString().isNullOrBlank()) {
                    // Fields are checked in order: type, then document, then password. Only the
                    // first failure is reported, so an old error on the password field stays until
                    // the document is valid.
                    val doc = mDocument.sanitizeInput()
                    if (!doc.isNullOrEmpty()) {
                        mDocument.error = null
                        val password = mPassword.sanitizeInput()
                        if(!password.isNullOrEmpty()){
                            mPassword.error = null
                            // The cast needs the spinner's adapter to hold Identification_Types,
                            // as both loadSpinner branches provide. Any other item type throws,
                            // and the catch below handles it.
                            mLoginView.onFormValid(User(identification_type_id = (mSpinTipoDoc.selectedItem as ResponseId.Identification_Types).id,
                                    identification_number = mDocument.sanitizeInput(), password = mPassword.sanitizeInput()))
                        } else mLoginView.onFormError(mPassword.id,
                                mContext.getString(R.string.error_form_empty, mContext.getString(R.string.input_password)))
                    } else mLoginView.onFormError(mDocument.id,
                            mContext.getString(R.string.error_form_empty, mContext.getString(R.string.input_document)))
                } else{
                    Toast.makeText(mContext, mContext.getString(
                            R.string.error_form_empty, mContext.getString(
                            R.string.document_type)), Toast.LENGTH_SHORT).show()
                }
            }catch (ex:Exception){
                // An exception from any check, such as a failed cast, is shown as a
                // request-failure Toast that includes the exception message.
                Toast.makeText(mContext, mContext.getString(R.string.error_request_failure, ex.message), Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Method to notify to server that user wants to restore his password
     * @param mType : document type id
     * @param mDocument : document
     * */
    fun restorePassword(mType : Int, mDocument : String){
        // When offline, this method returns without showing any message.
        if(mContext.isConnectingToInternet()){
            mLoginView.showLoading(R.string.loading_request)
            api.restorePassword(mType, mDocument)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ request ->
                        mLoginView.hideLoading()
                        // onRestoreSuccess is called only when success is true; otherwise the user
                        // sees a long Toast built from the restore-password label.
                        when(request.success){
                            true -> {
                                mLoginView.onRestoreSuccess()
                            }
                             false -> {
                                 Toast.makeText(mContext, mContext.getString(
                                         R.string.error_request_failure,
                                         mContext.getString(R.string.restore_password)), Toast.LENGTH_LONG).show()
                             }
                        }
                    }, {
                        e ->
                        mLoginView.hideLoading()
                        // The failure text joins the restore-password label, "..", and the
                        // throwable's message, and the whole string is passed as the argument of
                        // error_request_failure.
                        Toast.makeText(mContext, mContext.getString(
                                R.string.error_request_failure,
                                mContext.getString(R.string.restore_password)+".. "+ e.message), Toast.LENGTH_LONG).show()
                    })
        }
    }
}

/*
 * Runs the login screen by passing its input to a LoginPresenter and showing the presenter's
 * results. The login button sends the document field, password and document-type spinner for
 * validation, and a valid form returns through onFormValid to start the login request. That
 * request ends either in MainActivity or in a toast. The presenter fills the spinner on first
 * creation, and again on a network-change broadcast while the spinner is still empty. The
 * restore-password dialog reuses the same adapter. The receiver is created in onCreate, registered
 * in onStart and unregistered in onStop.
 */
package info.selvatec.checkup.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import info.selvatec.checkup.R
import info.selvatec.checkup.model.ResponseId.Identification_Types
import info.selvatec.checkup.model.User
import info.selvatec.checkup.ui.presenter.LoginPresenter
import info.selvatec.checkup.ui.view.LoginView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.alert
import info.selvatec.checkup.utils.sanitizeInput
import info.selvatec.checkup.utils.showProgressDialog

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_login.*

import me.alexrs.prefs.lib.Prefs

class LoginActivity : BaseActivity(), LoginView {

    /**
     * Lives in the companion object, so one visibility flag is shared by every instance; onResume
     * sets it and onPause clears it.
     */
    companion object {
        var isActivityVisible: Boolean = false
            private set

        fun activityResumed() {
            isActivityVisible = true
        }

        fun activityPaused() {
            isActivityVisible = false
        }
    }

    var mPresenter: LoginPresenter? = null
    var mDialog: ProgressDialog? = null
    var mDialogRestore: AlertDialog? = null
    var mBroadCast: BroadcastReceiver? = null

    /**
     * True only after loadSpinner gets an adapter with at least one item; the broadcast receiver
     * reads it to decide whether to reload.
     */
    var hasAdapter: Boolean = false

    /**
     * Request code sent with every permission request made by requestPermission.
     */
    val RC_HANDLE_PERMS = 9000
    val PERMS_ACCEPTED = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Fabric.with(this, Crashlytics())

        mPresenter = LoginPresenter(this, this)

        // On recreation the spinner is not reloaded here, so hasAdapter stays false until
        // loadSpinner runs again, for example from the receiver.
        if(savedInstanceState == null) {
            mPresenter?.loadSpinner()
        }

        mBtnLogin.setOnClickListener {
            mPresenter?.validateForm(mTxtInputDocument, mTxtInputPass, mSpinnerDocumentType)
        }

        mBtnRestore.setOnClickListener {
            showRestoreAlert()
        }

        // The other three permissions are asked for only as part of this request, when the camera
        // permission is missing.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermission()
        }

        // Reloads only while the spinner has no items, so a list that came back empty gets another
        // try on each network-change broadcast.
        mBroadCast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if(!hasAdapter) {
                    mPresenter?.loadSpinner()
                }
            }
        }
    }

    private fun requestPermission() {
        val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // Ask directly unless every permission needs a rationale first
        permissions.forEach {
            // For example, if the first permission returns false, all four are requested at once;
            // the snackbar is reached only after all four return true.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, it)) {
                ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_PERMS)
                return
            }
        }

        val listener = View.OnClickListener {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_PERMS)
        }

        // The indefinite snackbar stays until Accept is tapped, and Accept sends the same request
        // for all four permissions.
        Snackbar.make(mRootConstraint, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.accept, listener)
                .show()
    }

    /**
     * The dialog view is inflated with a null root, which this suppression covers.
     */
    @SuppressLint("InflateParams")
    fun showRestoreAlert() {
        val builder = alert(R.string.restore_password, R.string.message_restore_dialog)

        val mView = layoutInflater.inflate(R.layout.custom_dialog_remember, null)
        val mDocumentType = mView.findViewById<Spinner>(R.id.mSpinnerDocumentType)
        // Shares the login spinner's adapter, so both spinners list the same document types.
        mDocumentType.adapter = mSpinnerDocumentType.adapter

        mDialogRestore = builder
                .setView(mView)
                .setPositiveButton(R.string.accept, null)
                .setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }.create()

        mDialogRestore?.show()

        // The positive listener is attached after show(), because getButton returns the button
        // only then. Overriding it this way keeps the dialog open on input errors;
        // onRestoreSuccess closes it.
        mDialogRestore?.getButton(Dialog.BUTTON_POSITIVE)?.setOnClickListener {
            val txtDocument = mView.findViewById<TextInputLayout>(R.id.mTxtDocument)

            // The null and empty checks come before the cast below, which expects the adapter's
            // items to be Identification_Types.
            if(mDocumentType.selectedItem != null && mDocumentType.selectedItem.toString().isNotEmpty()) {
                if(txtDocument.sanitizeInput().isNotEmpty()) {
                    val typeId = (mDocumentType.selectedItem as Identification_Types).id
                    mPresenter?.restorePassword(typeId, txtDocument.sanitizeInput())
                } else {
                    txtDocument.error = getString(R.string.error_form_empty, getString(R.string.input_document))
                    txtDocument.requestFocus()
                }
            } else {
                Toast.makeText(this, getString(R.string.error_form_empty, getString(R.string.document_type)),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onLoginSuccess() {
        // Stores a fixed 1 under the login-count key rather than adding to the stored value.
        Prefs.with(this).save(Consts.PREF_NUMBER_OF_LOGINS, 1)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishes this screen so Back from MainActivity does not return to login.
        finish()
    }

    override fun onLoginFailed(mMessage: String) {
        Toast.makeText(this, mMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onRestoreSuccess() {
        mDialogRestore?.dismiss()
        Toast.makeText(this, R.string.response_success_password_restore, Toast.LENGTH_SHORT).show()
    }

    override fun onFormError(mInputId: Int, mError: String) {
        // The id from the presenter must name a TextInputLayout in this layout, or the error
        // cannot be shown.
        val txtInput = findViewById<TextInputLayout>(mInputId)
        txtInput.error = mError
        txtInput.requestFocus()
    }

    override fun onFormValid(mUsuario: User) {
        mPresenter?.requestLogin(mUsuario)
    }

    override fun loadSpinner(mAdapter: ArrayAdapter<Identification_Types>) {
        mSpinnerDocumentType.adapter = mAdapter
        // An empty adapter leaves this false, so the receiver keeps trying to load.
        hasAdapter = !mAdapter.isEmpty
    }

    override fun showLoading(mMessage: Int) {
        // Keeps the dialog so that hideLoading can dismiss it.
        mDialog = showProgressDialog(mMessage)
    }

    override fun hideLoading() {
        mDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        activityResumed()
    }

    override fun onPause() {
        super.onPause()
        activityPaused()
    }

    override fun onStop() {
        super.onStop()
        // The non-null assertion depends on onCreate having assigned the receiver. This unregister
        // pairs with the register in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCast!!)
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCast!!, IntentFilter(Consts.BROAD_NETWORK_CHANGE))
    }
}

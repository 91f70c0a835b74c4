/*
 * Shows the signed-in user's profile and lets them edit email, mobile and local phone, change
 * their password in a dialog, and replace the profile photo from the gallery or the camera.
 * PerfilPresenter is built in onCreate and does the loading and updates, and it reports back
 * through the PerfilView callbacks here (onDataLoaded, onProfileUpdate, onProfilePhotoUpdate,
 * onPasswordUpdate). The activity keeps the open password dialog so a successful change can close
 * it. It also keeps the camera output path in mPhotoPath, saving it across recreation so
 * onActivityResult can find the captured file.
 */
package info.selvatec.checkup.ui.activity

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.crashlytics.android.Crashlytics
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso

import info.selvatec.checkup.R
import info.selvatec.checkup.model.User
import info.selvatec.checkup.ui.presenter.PerfilPresenter
import info.selvatec.checkup.ui.view.PerfilView
import info.selvatec.checkup.utils.CircleTransform
import info.selvatec.checkup.utils.alert
import info.selvatec.checkup.utils.getImageSelected
import info.selvatec.checkup.utils.sanitizeInput
import info.selvatec.checkup.utils.showProgressDialog
import info.selvatec.checkup.utils.takePic

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_perfil.*

import java.io.File

/**
 * Vista de perfil del usuario que permite actualizar su información básica
 */
class PerfilActivity : BaseActivity(), PerfilView {

    /**
     * Replaced on every showLoading call, so hideLoading dismisses only the most recent progress
     * dialog.
     */
    var mDialog: ProgressDialog? = null
    /**
     * Kept so onPasswordUpdate can close the dialog after a successful change; null until the
     * dialog is first shown.
     */
    var mPasswordDialog: AlertDialog? = null
    /**
     * Request code that onActivityResult uses to recognize a gallery pick; it must differ from
     * REQUEST_IMAGE_CAPTURE (9000).
     */
    val PHOTO_SELECT: Int = 8805
    /**
     * Nullable and set in onCreate, so every safe call on it does nothing before then.
     */
    var mPresenter: PerfilPresenter? = null

    override fun onNoInternet() {
        Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
    }

    override fun showLoading(mMessage: Int) {
        this.mDialog = showProgressDialog(mMessage)
    }

    /**
     * Does nothing if showLoading never ran.
     */
    override fun hideLoading() {
        mDialog?.dismiss()
    }

    override fun onDataLoaded(mUser: User) {
        mTxtUserDocument.text = mUser.identification_number
        mTxtInputEmail.editText?.setText(mUser.email)
        // Each name part is followed by a space whether or not it is empty. For example, "Ana",
        // "", "Ruiz", "Gil" gives "Ana  Ruiz Gil " with a double space and a trailing space.
        mTxtUserName.text = "${mUser.first_name} ${mUser.middle_name} " +
                "${mUser.last_name} ${mUser.maiden_name} "

        // An empty photo URL skips Picasso, and the image view keeps whatever it already shows.
        if (mUser.photo.isNotEmpty())
            Picasso.with(this).load(mUser.photo)
                    .transform(CircleTransform(this, false))
                    .into(mImgUserProfile)

        // mobile fills the phone field and phone fills the local phone field.
        mTxtInputPhone.editText?.setText(mUser.mobile)
        mTxtInputPhoneLocal.editText?.setText(mUser.phone)

        title = getString(R.string.perfil)
    }

    override fun onProfileUpdate() {
        Toast.makeText(this, R.string.loading_profile_info_update_completed, Toast.LENGTH_SHORT).show()
    }

    override fun onProfilePhotoUpdate(mPhotoPath: String) {
        Picasso.with(this).load(mPhotoPath)
                .transform(CircleTransform(this, false))
                .into(mImgUserProfile)

        Toast.makeText(this, R.string.response_photo_profile_update_success, Toast.LENGTH_SHORT).show()
    }

    /**
     * The message is shown whether or not the change worked; on failure the dialog stays open so
     * the user can retry.
     */
    override fun onPasswordUpdate(mUpdated: Boolean, mMessage: String) {
        Toast.makeText(this, mMessage, Toast.LENGTH_SHORT).show()

        if (mUpdated)
            mPasswordDialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil)

        Fabric.with(this, Crashlytics())

        // Enables the up arrow, whose click is handled as android.R.id.home in
        // onOptionsItemSelected.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        mPresenter = PerfilPresenter(this, this)
        // Loaded on every creation, since the name, document, title and photo are not kept across
        // a recreation; the edited fields are restored after onCreate.
        mPresenter?.loadData()
        // The camera writes to this path while the screen may be recreated.
        mPhotoPath = savedInstanceState?.getString("mPhotoPath") ?: ""

        mBtnUpdatePassword.setOnClickListener {
            showAlertUpdatePassword()
        }

        mFabChangeProfilePic.setOnClickListener {
            launchRequestPhoto()
        }

        mBtnUpdateProfile.setOnClickListener {
            // Fields are checked in the order email, phone, local phone. Only the first empty
            // field gets an error, and the presenter is called only when all three are non-empty.
            if (mTxtInputEmail.sanitizeInput().isNotEmpty()) {
                if (mTxtInputPhone.sanitizeInput().isNotEmpty()) {
                    if (mTxtInputPhoneLocal.sanitizeInput().isNotEmpty()) {
                        mPresenter?.updateProfileInfo(mTxtInputEmail.sanitizeInput(),
                                mTxtInputPhone.sanitizeInput(),
                                mTxtInputPhoneLocal.sanitizeInput())
                    } else {
                        mTxtInputPhoneLocal.error = getString(R.string.error_form_empty, getString(R.string.input_phone_local))
                    }
                } else {
                    mTxtInputPhone.error = getString(R.string.error_form_empty, getString(R.string.input_phone))
                }
            } else {
                mTxtInputEmail.error = getString(R.string.error_form_empty, getString(R.string.input_email))
            }
        }
    }

    /**
     * Muestra una alerta para que el usuario cambie su contraseña
     */
    private fun showAlertUpdatePassword() {
        // alert returns a builder here, as the chained setView shows.
        val mBuilder = alert(R.string.update_password,
                R.string.message_update_password)

        val mInflater = layoutInflater
        val mView = mInflater.inflate(R.layout.custom_dialog_change_password, null)

        // The positive button gets a null listener here; its real handler is attached after show.
        mBuilder.setView(mView)
                .setPositiveButton(R.string.accept, null)
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }.apply {
                    // The dialog must be shown before getButton returns its button, so creating
                    // and showing come before the lookup below.
                    mPasswordDialog = this.create()
                    mPasswordDialog?.show()
                }

        // Variamos el funcionamiento del boton positivo para la validacion de los datos
        // y evitar dismiss
        val mPositiveButton = mPasswordDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        // Replacing the listener after show stops the default auto-dismiss, so failed validation
        // leaves the dialog open; it closes only through onPasswordUpdate.
        mPositiveButton!!.setOnClickListener {

            // The inputs are read from the inflated dialog view on each click, so retries see the
            // current text.
            val mInputPassword = mView.findViewById<TextInputLayout>(R.id.mTxtInputPass)
            val mCurrentPassword = mView.findViewById<TextInputLayout>(R.id.mTxtInputPassCurrent)
            val mInputPasswordConf = mView.findViewById<TextInputLayout>(R.id.mTxtInputPassConf)

            // Only the new password and its confirmation are validated; the current password is
            // passed as entered.
            if (mInputPassword.sanitizeInput().isNotEmpty()) {
                if (mInputPasswordConf.sanitizeInput().isNotEmpty()) {

                    // Since the two values are equal here, sending the confirmation is the same as
                    // sending the new password.
                    if (mInputPassword.sanitizeInput() == mInputPasswordConf.sanitizeInput()) {
                        // All pass, change password
                        mPresenter?.changePassword(mCurrentPassword.sanitizeInput(),
                                mInputPasswordConf.sanitizeInput())
                    } else {
                        Toast.makeText(this, R.string.error_password_different, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    mInputPasswordConf.error = getString(R.string.error_form_empty,
                            getString(R.string.input_password_conf))
                    mInputPasswordConf.requestFocus()
                }
            } else {
                mInputPassword.error = getString(R.string.error_form_empty,
                        getString(R.string.input_password))
                mInputPassword.requestFocus()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The return inside this branch exits the method directly with true after closing the
            // screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Muestra una alerta para seleccionar la manera como se debe obtener la imagen que sera establecida
     * como imagen de perfil del usuario
     */
    private fun launchRequestPhoto() {
        // Los permisos de Marshmallow deben ser solicitados de acuerdo al tipo
        // Deben ser chequeados uno x uno
        val REQUEST_PERMISSIONS = 17

        // On API 23 and above, all three permissions are requested together as soon as any one is
        // denied. The chooser below opens without waiting for the permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val mPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE)

            for (permission in mPermissions) {
                if (ActivityCompat.checkSelfPermission(this, permission)
                        == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, mPermissions, REQUEST_PERMISSIONS)
                    break
                }
            }
        }

        // Positions 0 and 1 must match the order of the photo_method array: gallery first, then
        // camera.
        AlertDialog.Builder(this)
                .setTitle(R.string.title_choose)
                .setItems(R.array.photo_method) { _, position ->

                    when (position) {
                        0 -> {
                            try {
                                val pickPhoto = Intent(Intent.ACTION_PICK)
                                pickPhoto.type = "image/*"
                                // The chosen image arrives in onActivityResult under PHOTO_SELECT.
                                startActivityForResult(pickPhoto, PHOTO_SELECT)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                        1 -> {
                            try {
                                // The returned path is stored because onActivityResult reads the
                                // captured file from mPhotoPath, not from the result intent.
                                mPhotoPath = takePic(REQUEST_IMAGE_CAPTURE)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }.create().show()
    }

    /**
     * Empty until the camera option is used; it is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    var mPhotoPath: String = ""
    val REQUEST_IMAGE_CAPTURE = 9000

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onCreate.
        outState.putString("mPhotoPath", mPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PHOTO_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                // getImageSelected turns the returned intent into a file path. A null intent or a
                // null path makes the File construction throw.
                val selectedImagePath = data?.getImageSelected(this)

                val mFile = File(selectedImagePath!!)
                mPresenter?.changeProfilePic(mFile)
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {

            // Results other than RESULT_OK, such as a cancel, leave the profile photo unchanged
            // for both request codes.
            if (resultCode == Activity.RESULT_OK) {
                val mFile = File(mPhotoPath)
                mPresenter?.changeProfilePic(mFile)
            }
        }
    }
}

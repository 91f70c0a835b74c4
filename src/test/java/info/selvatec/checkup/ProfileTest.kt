/*
 * Robolectric tests of PerfilActivity, the profile screen: showing the signed-in user, editing the
 * email and phones, changing the password through a dialog, and replacing the profile photo with a
 * camera shot. Each test starts a stub server and signs in user 1. Outcomes are checked on up to
 * three sides: the server's stored profile or password, the profile JSON saved in Prefs, and the
 * latest toast or dialog. Validation tests show each field's error and treat an unchanged server
 * profile, or no new dialog, as proof that nothing was sent. Asynchronous replies are awaited by
 * polling for their toast.
 */
package info.selvatec.checkup

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import info.selvatec.checkup.ui.activity.PerfilActivity
import info.selvatec.checkup.utils.Consts
import me.alexrs.prefs.lib.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: ApiServer

    @Before fun start() { server = Host.server(); Host.signIn(server, 1) }
    @After fun stop() = server.stop()

    /**
     * Takes PerfilActivity through Robolectric's full setup lifecycle and returns the resumed
     * instance.
     */
    private fun open() = Robolectric.buildActivity(PerfilActivity::class.java).setup().get()
    private fun View.input(id: Int) = findViewById<TextInputLayout>(id)
    /**
     * The profile JSON the app keeps in Prefs under PREF_USER_DATA.
     */
    private fun stored() = JSONObject(Prefs.with(Host.app).getString(Consts.PREF_USER_DATA, ""))
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Opens the password dialog from its button, fills in the current, new and confirmation
     * fields, and presses the positive button. The dialog is returned so callers can check its
     * field errors and whether it is still showing.
     */
    private fun passwordDialog(a: PerfilActivity, current: String, new: String, conf: String): AlertDialog {
        a.findViewById<View>(R.id.mBtnUpdatePassword).performClick()
        // The password fields live in the dialog's own window, not the activity's layout, so they
        // are looked up from its decor view.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val v = d.window!!.decorView
        v.input(R.id.mTxtInputPassCurrent).editText!!.setText(current)
        v.input(R.id.mTxtInputPass).editText!!.setText(new)
        v.input(R.id.mTxtInputPassConf).editText!!.setText(conf)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return d
    }

    @Test fun showsUserAndUpdatesEmailAndPhones() {
        val a = open()
        val root = a.window.decorView
        // The screen must show user 1's values from the server, among them the email and both
        // phone numbers.
        assertTrue(Host.texts(root).containsAll(listOf("80123456", "ana.rodriguez@example.com", "3001234567", "6015551234")))
        // The surrounding spaces are typed on purpose; the expected stored email below has none.
        root.input(R.id.mTxtInputEmail).editText!!.setText(" ana@example.org ")
        root.input(R.id.mTxtInputPhone).editText!!.setText("3109998877")
        root.input(R.id.mTxtInputPhoneLocal).editText!!.setText("6017778888")
        root.findViewById<View>(R.id.mBtnUpdateProfile).performClick()
        Host.waitFor("the profile update") { toast() == "Perfil actualizado" }
        // The same three values are checked in the server's profile and in the copy saved in
        // Prefs, so both must agree.
        for (p in listOf(JSONObject(server.profile(1).toString()), stored())) {
            assertEquals(listOf("ana@example.org", "3109998877", "6017778888"),
                    listOf(p.getString("email"), p.getString("mobile"), p.getString("phone")))
        }
    }

    @Test fun rotatingKeepsTheProfileShown() {
        // Recreated right after setup, the new instance must still show the profile.
        val a = Robolectric.buildActivity(PerfilActivity::class.java).setup().recreate().get()
        assertTrue(Host.texts(a.window.decorView).contains("80123456"))
    }

    @Test fun emptyFieldGetsItsErrorAndNothingIsSent() {
        val a = open()
        val root = a.window.decorView
        val before = server.profile(1)
        // Each field in turn is set to spaces only, which must count as empty; the error text
        // names that field's label.
        for ((id, label) in listOf(R.id.mTxtInputEmail to R.string.input_email,
                R.id.mTxtInputPhone to R.string.input_phone, R.id.mTxtInputPhoneLocal to R.string.input_phone_local)) {
            val field = root.input(id)
            val old = field.editText!!.text.toString()
            field.editText!!.setText("  ")
            root.findViewById<View>(R.id.mBtnUpdateProfile).performClick()
            assertEquals(a.getString(R.string.error_form_empty, a.getString(label)), field.error.toString())
            // The absence of any dialog is taken as the sign that no request was made.
            assertNull("no request is made", ShadowDialog.getLatestDialog())
            // The old text is restored so that the next round fails only on its own field.
            field.editText!!.setText(old)
        }
        // Runs any queued main-thread work before checking that the server profile is unchanged.
        shadowOf(a.mainLooper).idle()
        assertEquals(before, server.profile(1))
    }

    @Test fun changesPassword() {
        val d = passwordDialog(open(), "Paciente1", "Nueva123", "Nueva123")
        // The dialog closes once the server accepts the change.
        Host.waitFor("the password change") { !d.isShowing }
        assertEquals("Nueva123", server.password(1))
        assertEquals("Contraseña cambiada", toast())
    }

    @Test fun passwordRulesKeepTheDialogAndTheOldPassword() {
        val a = open()
        // An empty new password puts the error on that field; each dialog is dismissed before the
        // next case, so the next latest dialog is the new one.
        var d = passwordDialog(a, "Paciente1", "", "Nueva123")
        assertEquals(a.getString(R.string.error_form_empty, a.getString(R.string.input_password)),
                d.window!!.decorView.input(R.id.mTxtInputPass).error.toString())
        d.dismiss()
        d = passwordDialog(a, "Paciente1", "Nueva123", " ")
        assertEquals(a.getString(R.string.error_form_empty, a.getString(R.string.input_password_conf)),
                d.window!!.decorView.input(R.id.mTxtInputPassConf).error.toString())
        d.dismiss()
        // Mismatched passwords show a toast and keep the dialog open; it stays the latest dialog,
        // so no other dialog was opened for a request.
        d = passwordDialog(a, "Paciente1", "Nueva123", "Nueva124")
        assertEquals("Las contraseñas no coinciden", toast())
        assertTrue(d.isShowing)
        assertSame("no request is made", d, ShadowDialog.getLatestDialog())
        shadowOf(a.mainLooper).idle()
        d.dismiss()
        // A wrong current password does reach the server. Its refusal message is shown inside
        // response_failure_password_change, the dialog stays open and the stored password is
        // unchanged.
        d = passwordDialog(a, "Otra123", "Nueva123", "Nueva123")
        Host.waitFor("the refusal") { toast() == a.getString(R.string.response_failure_password_change, "La contraseña actual no es correcta") }
        assertTrue(d.isShowing)
        assertEquals("Paciente1", server.password(1))
    }

    @Test fun changesPhotoFromCamera() {
        // Granted up front, so choosing the camera leads straight to the capture intent with no
        // permission prompt.
        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A made-up camera app is registered so that ACTION_IMAGE_CAPTURE has an activity to
        // resolve to.
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "camera"; name = "camera.Shoot"; applicationInfo = ApplicationInfo().apply { packageName = "camera" }
            }
        }
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // As on the phone, DCIM lies in the external storage that the app's FileProvider shares.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // DCIM is created so the app can make its photo file there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs()
        val screen = Robolectric.buildActivity(PerfilActivity::class.java).setup()
        val a = screen.get()
        a.findViewById<View>(R.id.mFabChangeProfilePic).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the chooser is the camera option in this test.
        chooser.listView.performItemClick(null, 1, 1)
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The camera writes a 1300x1700 photo to the file the app shared with it.
        val out = File(a.mPhotoPath)
        // mPhotoPath is the file the app prepared, and the EXTRA_OUTPUT URI passed to the camera
        // must end in the same name.
        assertEquals(out.name, shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
        ImageIO.write(BufferedImage(1300, 1700, BufferedImage.TYPE_INT_RGB), "jpg", out)
        // The screen is recreated while the camera is open.
        val b = screen.recreate().get()
        // The result goes to the recreated instance b, so the photo path must survive recreation.
        shadowOf(b).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // The upload's progress is shown on a notification channel that exists.
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        // The upload notification is found by its NOTI_CODE_UPLOAD_PHOTO id, and its channel must
        // be registered.
        assertNotNull("channel", nm.getNotificationChannel(shadowOf(nm).getNotification(Consts.NOTI_CODE_UPLOAD_PHOTO).channelId))
        Host.waitFor("the photo upload") { toast() == "Foto de perfil actualizada" }
        // Exactly one upload must happen, and its URL must end up both in the server profile and
        // in Prefs.
        val url = server.uploadUrls().single()
        assertEquals(url, server.profile(1)["photo"].asString)
        assertEquals(url, stored().getString("photo"))
        val bytes = server.upload(url)
        // inJustDecodeBounds reads only the size. A 1300x1700 shot arriving as 650x850 shows each
        // side was halved before the upload.
        val sent = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sent)
        assertEquals("compressed", listOf(650, 850), listOf(sent.outWidth, sent.outHeight))
        // Updating the phones afterwards keeps the new photo.
        b.findViewById<View>(R.id.mBtnUpdateProfile).performClick()
        Host.waitFor("the profile update") { toast() == "Perfil actualizado" }
        // Saving the profile afterwards must not put the old photo back in Prefs.
        assertEquals(url, stored().getString("photo"))
    }

    @Test fun failedUploadAndUpdateHideTheLoading() {
        val a = open()
        // A small 40x40 JPEG is enough; stopping the server makes both requests below fail.
        val photo = File(Host.app.filesDir, "yo.jpg").also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        server.stop()
        // The presenter is called directly, skipping the camera flow.
        a.mPresenter!!.changeProfilePic(photo)
        Host.waitFor("the upload failure") { toast()?.startsWith("No se pudo subir la foto") == true }
        // After each failure the loading dialog must be hidden again, first for the upload and
        // then for the profile update.
        assertFalse(a.mDialog!!.isShowing)
        a.findViewById<View>(R.id.mBtnUpdateProfile).performClick()
        Host.waitFor("the update failure") { toast()?.startsWith("No se pudo completar la solicitud") == true }
        assertFalse(a.mDialog!!.isShowing)
    }
}

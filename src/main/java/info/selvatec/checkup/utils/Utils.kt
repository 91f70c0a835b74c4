/*
 * Top-level helpers shared by screens: Retrofit clients with an optional bearer token, dialogs,
 * toolbar and RecyclerView setup, simple input checks, a connectivity check, reading the stored
 * user, camera capture and photo upload parts. The functions keep no shared state except the
 * preference key Consts.PREF_USER_DATA, which getCurrentUser and currentUser both parse from JSON.
 * A typical photo flow runs through takePic, which calls createImage for the target file and
 * returns its path before the capture happens; the caller keeps that path for the activity result
 * and later passes the file to compressPhotoForPart for upload.
 */
package info.selvatec.checkup.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import id.zelory.compressor.Compressor

import info.selvatec.checkup.R
import info.selvatec.checkup.model.User

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import me.alexrs.prefs.lib.Prefs

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Gson converter and RxJava2 call adapter are always added. Only when a token is given is a
 * custom OkHttp client attached; otherwise Retrofit builds its own client and requests carry no
 * Authorization header.
 */
fun retrofit (mUrl: String = Consts.URL_API, token: String? = null) : Retrofit {

    var retrofitBuilder = Retrofit.Builder()
        .baseUrl(mUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    if (token != null) {
        retrofitBuilder.client(OkHttpClient.Builder()
            .addNetworkInterceptor(object : Interceptor {
                // Runs as a network interceptor, so every outgoing request gets "Authorization:
                // Bearer <token>" with the token captured when the client was built.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain
                        .request()
                        .newBuilder()
                        .addHeader("Authorization", "Bearer $token")
                        .build()
                    return chain.proceed(request)
                }

            })
            .build()
        )
    }

    return retrofitBuilder.build()

}

/**
 * The title is empty and the message comes from a string resource; the dialog is indeterminate and
 * is returned so the caller can dismiss it.
 */
fun Activity.showProgressDialog (mMessage: Int) = ProgressDialog.show(this, "", getString(mMessage), true)

fun currentDate(mFormat: String = "yyyy-MM-dd HH:mm:ss"): String {
    val date = Date()
    // No Locale is passed, so the default locale and time zone of the device apply.
    val formatter = SimpleDateFormat(mFormat)
    return formatter.format(date)
}

fun RecyclerView.init (mOrientation: Int = LinearLayoutManager.VERTICAL) {
    // Fixed size tells the list that item changes never resize the RecyclerView itself.
    this.setHasFixedSize(true)
    this.layoutManager =  LinearLayoutManager(context).apply {
        orientation = mOrientation
    }
    this.itemAnimator = DefaultItemAnimator()
}

/**
 * Returns true as soon as any network reports CONNECTED, and false if the service is missing or
 * none match. Before Lollipop it scans allNetworkInfo; later versions walk allNetworks and look up
 * the info for each one.
 */
fun Context.isConnectingToInternet(): Boolean {
    val connectivity = this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        if (connectivity != null) {
            val info = connectivity.allNetworkInfo
            if (info != null) {
                for (networkInfo in info) {
                    if (networkInfo.state === NetworkInfo.State.CONNECTED) {
                        return true
                    }
                }
            }
        }
    } else {
        if (connectivity != null) {
            val networks = connectivity.allNetworks
            if (networks != null) {
                for (network in networks) {
                    val networkInfo = connectivity.getNetworkInfo(network)
                    if (networkInfo.state === NetworkInfo.State.CONNECTED) {
                        return true
                    }
                }
            }
        }
    }
    return false
}

/**
 * Returns the builder unshown, so callers can add buttons and then call show().
 */
fun Context.alert (mTitle: Int, mDesc: Int) = AlertDialog.Builder(this).setMessage(mDesc).setTitle(mTitle)

fun TextInputLayout.sanitizeInput(): String {
    return this.editText?.text?.trim().toString()
}

/**
 * Only checks that "@" and "." each appear somewhere, so "a.b@c" passes while "ab@c" fails.
 */
fun TextInputLayout.isEmailValid(): Boolean {
    if(!this.editText?.text.toString().trim().contains("@")) return false
    if(!this.editText?.text.toString().trim().contains(".")) return false
    return true
}

fun Intent.getImageSelected (mContext: Context): String {
    val selectedImage = this.data
    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
    // Reads the MediaStore DATA column for the picked URI; use closes the cursor after the first
    // row's path is read.
    val cursor: Cursor = mContext.contentResolver.query(selectedImage, filePathColumn, null, null, null)
    val pathImage = cursor.use {
        cursor.moveToFirst()
        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
        cursor.getString(columnIndex)
    }
    return pathImage
}

/**
 * Gives the raw Gson result, which can be null, whereas currentUser asserts non-null with !! and
 * throws when nothing parses.
 */
fun Context.getCurrentUser () = Gson().fromJson(Prefs.with(this).getString(Consts.PREF_USER_DATA, ""), User::class.java)

/**
 * The returned path names the file the camera will write, known before capture, so keep it for
 * onActivityResult. If no camera app resolves the intent, the result is "".
 */
fun Fragment.takePic (requestCode: Int) : String {
    val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    var file: File? = null
    if (pictureIntent.resolveActivity(context!!.packageManager) != null) {
        try {
            file = createImage()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (file != null) {
            // The authority packageName + ".provider" must match a FileProvider declared for the
            // app, or getUriForFile throws.
            pictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(activity!!, context!!.applicationContext.packageName + ".provider", file)
            )
            startActivityForResult(pictureIntent, requestCode)
        }
        return file?.absolutePath.toString()
    }
    return ""
}

fun Activity.takePic (requestCode: Int) : String {
    val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    var file: File? = null
    if (pictureIntent.resolveActivity(packageManager) != null) {
        try {
            file = createImage()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (file != null) {
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.provider", file))
            startActivityForResult(pictureIntent, requestCode)
        }
        return file?.absolutePath.toString()
    }
    return ""
}

@Throws(IOException::class)
fun createImage () : File {
    // The timestamped prefix gets random digits and ".jpg" appended by createTempFile, in the
    // public DCIM directory.
    val mFileName = "JPEG_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
    val mDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    return File.createTempFile(mFileName, ".jpg", mDirectory)
}

fun AppCompatActivity.initToolbar (mTool: Toolbar, mTitle: String, mIcon: Int = R.drawable.ic_arrow_back_white_24dp) {
    setSupportActionBar(mTool)
    mTool.navigationIcon = ContextCompat.getDrawable(this, mIcon)
    title = mTitle
    // The navigation icon closes the screen.
    mTool.setNavigationOnClickListener { finish() }
}

fun Context.currentUser () : User {
    return Gson().fromJson(Prefs.with(this).getString(Consts.PREF_USER_DATA, ""), User::class.java)!!
}

/**
 * The es-CO locale gives month and day names in Spanish.
 */
fun Date.parseToFormat (mFormat: String) = SimpleDateFormat(mFormat, Locale("es", "CO")).format(this)

fun Context.compressPhotoForPart (mFile: File, name: String = "photo") : MultipartBody.Part {
    val file = Compressor(this).compressToFile(mFile)
    val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
    // The compressed copy is sent under the field name (default "photo"), with a file name built
    // from the original extension, e.g. photo.jpg becomes "q_ph_.jpg".
    return MultipartBody.Part.createFormData(name, "q_ph_.${mFile.extension}", requestBody)
}


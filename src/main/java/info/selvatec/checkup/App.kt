/*
 * Sets up the application process: it plants a Timber debug tree, initialises Firebase with
 * offline persistence for the Realtime Database, and applies the locale from LocaleManager both
 * when the base context is attached and on configuration changes. The companion object holds a
 * process-wide visibility flag that callers switch through activityResumed and activityPaused.
 */
package info.selvatec.checkup

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex

import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase

import info.selvatec.checkup.service.NetworkChangeReceiver
import info.selvatec.checkup.utils.LocaleManager

import java.util.concurrent.TimeUnit

import timber.log.Timber

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
        try {
            // If planting the tree throws, the error message is shown as a toast and startup
            // continues.
            Timber.plant(Timber.DebugTree())
        } catch (err: Exception) {
            Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
        }
        SystemClock.sleep(TimeUnit.SECONDS.toMillis(2))
        FirebaseApp.initializeApp(this)
        // Firebase requires persistence to be enabled before the database instance is used for
        // anything else, so this call must stay directly after initialisation.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    }

    override fun onTerminate() {
        super.onTerminate()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(NetworkChangeReceiver())
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
        Timber.i("Changed %s", newConfig?.locale?.language)
    }

    override fun attachBaseContext(base: Context) {
        // The locale is applied before the context is attached, so resources resolve in the chosen
        // language from the start.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    companion object {
        /**
         * The setter is private, so the flag changes only through the two functions below and
         * holds the result of whichever ran last.
         */
        var isActivityVisible: Boolean = false
            private set

        fun activityResumed() {
            isActivityVisible = true
        }

        fun activityPaused() {
            isActivityVisible = false
        }
    }
}

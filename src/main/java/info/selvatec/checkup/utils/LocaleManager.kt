/*
 * Applies the stored language to a context and lets the settings screen store a new one. setLocale
 * reads the stored code and setNewLocale writes it. Both then call updateResources, which sets the
 * JVM default locale and updates the given context's resources in place. On API 17 and above it
 * also returns a new configuration context, and callers must use that returned context for the
 * language to show.
 */
package info.selvatec.checkup.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

/**
 * Keeps the chosen language ("es" or "en") in the default preferences under "language_key" and
 * applies it to contexts.
 */
object LocaleManager {
    private const val LANGUAGE_KEY = "language_key"
    private const val DEFAULT_LANGUAGE = "es"

    fun setLocale(mContext: Context): Context = updateResources(mContext, getLanguage(mContext))

    /**
     * Saves synchronously, since the settings screen ends the process right after.
     */
    fun setNewLocale(mContext: Context, mLanguage: String): Context {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(LANGUAGE_KEY, mLanguage).commit()
        return updateResources(mContext, mLanguage)
    }

    /**
     * The elvis also covers a null from getString, so the result is never null.
     */
    fun getLanguage(mContext: Context): String =
            PreferenceManager.getDefaultSharedPreferences(mContext).getString(LANGUAGE_KEY, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE

    private fun updateResources(mContext: Context, mLanguage: String): Context {
        val mLocale = Locale(mLanguage)
        Locale.setDefault(mLocale)
        val mResources = mContext.resources
        // Works on a copy, so the change reaches the resources only through updateConfiguration
        // below.
        val mConfig = Configuration(mResources.configuration)
        var mResult = mContext
        // Below API 17, createConfigurationContext is not available, so the original context is
        // returned and only the in-place update takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mConfig.setLocale(mLocale)
            mResult = mContext.createConfigurationContext(mConfig)
        } else {
            @Suppress("DEPRECATION")
            mConfig.locale = mLocale
        }
        @Suppress("DEPRECATION")
        mResources.updateConfiguration(mConfig, mResources.displayMetrics)
        return mResult
    }
}

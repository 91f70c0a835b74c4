/*
 * Sends the activity's lifecycle, content, menu and title calls to one AppCompatDelegate, which
 * builds the support action bar around the preference screen. The delegate is first used in
 * onCreate. It must install its view factory and run its own onCreate before the platform onCreate
 * inflates anything. The other callbacks run the platform step first and then pass the event to
 * the delegate.
 */
package info.selvatec.checkup.ui.activity

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

/**
 * A PreferenceActivity with the AppCompat action bar, through an AppCompatDelegate. Its theme
 * must be an AppCompat theme with an action bar.
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Created on first access. The null callback gives the delegate no AppCompatCallback.
     */
    private val mDelegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    /**
     * The !! throws if the theme gives the delegate no action bar.
     */
    val supportActionBar: ActionBar
        get() = mDelegate.supportActionBar!!

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be in place before any view is inflated, so this comes before
        // super.onCreate.
        mDelegate.installViewFactory()
        mDelegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mDelegate.onPostCreate(savedInstanceState)
    }

    override fun getMenuInflater(): MenuInflater = mDelegate.menuInflater

    override fun setContentView(layoutResID: Int) {
        // The platform setContentView is never called, so the layout goes under the AppCompat
        // decor and its action bar.
        mDelegate.setContentView(layoutResID)
    }

    override fun onPostResume() {
        super.onPostResume()
        mDelegate.onPostResume()
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        mDelegate.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDelegate.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        super.onStop()
        mDelegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDelegate.onDestroy()
    }

    override fun invalidateOptionsMenu() {
        // The delegate rebuilds the menu; PreferenceActivity's own invalidation is skipped.
        mDelegate.invalidateOptionsMenu()
    }
}

package info.selvatec.checkup.ui.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import info.selvatec.checkup.utils.LocaleManager

/**
 * Every screen but the settings extends this, so each one shows the language LocaleManager holds.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }
}

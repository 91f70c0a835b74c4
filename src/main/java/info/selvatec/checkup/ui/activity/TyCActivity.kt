/*
 * Screen that only shows the static activity_tyc layout and has no logic of its own.
 */
package info.selvatec.checkup.ui.activity

import android.os.Bundle

import info.selvatec.checkup.R

class TyCActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tyc)
    }
}

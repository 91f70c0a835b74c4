/*
 * Hosts a navigation drawer and swaps screens into the R.id.container area, acting as the MainView
 * for a MainPresenter. onCreate builds the presenter and picks the first screen from intent
 * extras. onResume asks the presenter for user data, and the callbacks here react to the results:
 * fill the drawer header, open login, or log out. Every screen change closes the drawer and
 * commits the fragment 200 ms later. Each fragment is tagged and back-stacked under its title so
 * onBackPressed can restore the toolbar title.
 */
package info.selvatec.checkup.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso
import info.selvatec.checkup.R
import info.selvatec.checkup.model.User
import info.selvatec.checkup.ui.fragment.HomeFragment
import info.selvatec.checkup.ui.fragment.RecyclerFragment
import info.selvatec.checkup.ui.presenter.MainPresenter
import info.selvatec.checkup.ui.view.MainView
import info.selvatec.checkup.utils.CircleTransform
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.REC_TYPE
import info.selvatec.checkup.utils.alert
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_main.*
import me.alexrs.prefs.lib.Prefs

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, MainView {

    /**
     * Null until onCreate assigns it; calls go through ?. so they do nothing while it is unset.
     */
    var mPresenter: MainPresenter? = null

    override fun onNoUserLogged() {
        val i = Intent(this,LoginActivity::class.java)
        startActivity(i)
        finish()
    }

    /**
     * Removes the token, user data and login count before opening LoginActivity; finish() drops
     * this activity so Back cannot return to it.
     */
    override fun onLogOut(){
        Prefs.with(this).remove(Consts.PREF_USER_TOKEN)
        Prefs.with(this).remove(Consts.PREF_USER_DATA)
        Prefs.with(this).remove(Consts.PREF_NUMBER_OF_LOGINS)
        val i = Intent(this,LoginActivity::class.java)
        startActivity(i)
        finish()
    }

    override fun onLoadView(mUser: User) {

        val headerView = nav_view.getHeaderView(0)
        val imgUserProfile = headerView.findViewById<ImageView>(R.id.mImgUserProfile)
        val txtUserName = headerView.findViewById<TextView>(R.id.mTxtUserName)
        val txtUserEmail = headerView.findViewById<TextView>(R.id.mTxtUserEmail)

        // Only a non-empty photo URL is loaded, cropped round by CircleTransform; otherwise the
        // header keeps the layout's image.
        if(mUser.photo.isNotEmpty()) {
            Picasso.with(this)
                .load(mUser.photo)
                .transform(CircleTransform(this, false))
                .into(imgUserProfile)
        }

        // Joins the three name parts with spaces and keeps a trailing space; an empty maiden_name
        // still leaves its separators.
        txtUserName.text = "${mUser.first_name} ${mUser.last_name} ${mUser.maiden_name} "
        txtUserEmail.text = mUser.email

        val txtVersion = findViewById<TextView>(R.id.mTxtVersion)
        txtVersion.text = "${getString(R.string.app_name_2)} | PP-ADE-CO-0190-1."

        // When tyc is 0, a terms dialog shows after 400 ms. Accept sends 1 through
        // updateProfileInfo; Cancel logs the user out.
        if(mUser.tyc == 0){
            Handler().postDelayed({
                val builder = alert(R.string.tyc, R.string.message_tyc_dialog)
                builder.setPositiveButton(R.string.accept){ di, _ ->
                    mPresenter?.updateProfileInfo(1)
                    di.dismiss()
                }
                builder.setNegativeButton(R.string.cancel){ _, _ ->
                    mPresenter?.logOutUser()
                }
                builder.create().show()
            }, 400)


        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Crashlytics is started before the presenter exists.
        Fabric.with(this, Crashlytics())

        setSupportActionBar(toolbar)

        mPresenter = MainPresenter(this, this)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        // syncState draws the drawer icon on the toolbar to match the drawer's current state.
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // Only the presence of each extra is checked, in this order, so the first match wins;
        // BROAD_CHAT_KEY and SHOW_MESSAGES both open messages.
        if (intent.hasExtra(Consts.BROAD_CHAT_KEY)) {
            val mType = REC_TYPE.MENSAJES.mType
            val mTitle = getString(R.string.mensajes)
            showRecyclerFragment(mType, mTitle)
            nav_view.setCheckedItem(R.id.nav_mensajes)
        } else if (intent.hasExtra(Consts.SHOW_SURVEYS)) {
            val mType = REC_TYPE.ASSIGNMENTS.mType
            val mTitle = getString(R.string.encuesta)
            showRecyclerFragment(mType, mTitle)
            nav_view.setCheckedItem(R.id.nav_encuesta)
        } else if (intent.hasExtra(Consts.SHOW_MESSAGES)) {
            val mType = REC_TYPE.MENSAJES.mType
            val mTitle = getString(R.string.mensajes)
            showRecyclerFragment(mType, mTitle)
            nav_view.setCheckedItem(R.id.nav_mensajes)
        } else {
            val fragment = HomeFragment()
            val mTitle = getString(R.string.principal)
            showFragment(fragment, mTitle)
            nav_view.setCheckedItem(R.id.nav_home)
        }

    }

    override fun onBackPressed() {

        // Check is menu opened
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            // Check if exist previous fragment
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStackImmediate()
                // Change the title of the toolbar to the previous location
                try {
                    if (supportFragmentManager.fragments != null) {
                        // Fragments are tagged with their title in showFragment, so the visible
                        // one's tag becomes the toolbar title again.
                        for (fragment in supportFragmentManager.fragments) {
                            if (fragment.isVisible)
                                title = fragment.tag
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            } else {
                finish()
                super.onBackPressed()
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // Each pick builds a new fragment and pushes it, so picking the same item twice leaves
            // two back-stack entries.
            R.id.nav_home -> return showFragment(HomeFragment(), item.title.toString())
            R.id.nav_encuesta -> return showRecyclerFragment(REC_TYPE.ASSIGNMENTS.mType, item.title.toString())
            R.id.nav_mensajes -> return showRecyclerFragment(REC_TYPE.MENSAJES.mType, item.title.toString())
            R.id.nav_resultados -> return showRecyclerFragment(REC_TYPE.RESULTS.mType, item.title.toString())
            R.id.nav_perfil -> {
               if(drawer_layout.isDrawerOpen(GravityCompat.START)){
                   drawer_layout.closeDrawer(GravityCompat.START)
               }

                // The profile screen starts 200 ms after the drawer starts closing.
                Handler().postDelayed({
                    val i = Intent(this,PerfilActivity::class.java)
                    startActivity(i)
                }, 200)
            }
            R.id.nav_ajustes -> {
                if(drawer_layout.isDrawerOpen(GravityCompat.START)){
                    drawer_layout.closeDrawer(GravityCompat.START)
                }

                Handler().postDelayed({
                    val i = Intent(this,SettingsActivity::class.java)
                    startActivity(i)
                }, 200)
            }
            R.id.nav_cerrar_sesion -> {
                if(drawer_layout.isDrawerOpen(GravityCompat.START)){
                    drawer_layout.closeDrawer(GravityCompat.START)
                }

                // Accept dismisses the dialog and then asks the presenter to log out; Cancel only
                // dismisses.
                Handler().postDelayed({

                    val builder = alert(R.string.log_out, R.string.message_logout_dialog)
                    builder.setPositiveButton(R.string.accept){ di, _ ->
                        di.dismiss()
                        mPresenter?.logOutUser()
                    }
                    builder.setNegativeButton(R.string.cancel){ di, _ ->
                        di.dismiss()
                    }
                    builder.create().show()

                }, 400)


            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached by the profile, settings and logout items; true marks the item as handled.
        return true
    }

    /**
     * Stores the list type under the "type" argument key, then shows the fragment like any other
     * screen.
     */
    private fun showRecyclerFragment(mType: Int, mTitle: String): Boolean {

        val b = Bundle()
        b.putInt("type", mType)

        val fragment = RecyclerFragment()
        fragment.arguments = b
        return showFragment(fragment, mTitle)
    }

    private fun showFragment(fragment: Fragment, title: String): Boolean {

        if(drawer_layout.isDrawerOpen(GravityCompat.START)){
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        // The transaction runs 200 ms later while the title changes at once, so the toolbar can
        // update before the new fragment appears. The title is both the fragment tag and the
        // back-stack name.
        Handler().postDelayed({
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, title)
                .addToBackStack(title)
                .commit()
        }, 200)

        setTitle(title)
        // Always true, so the drawer marks the picked item as selected.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Requests user data on every resume, including on return from PerfilActivity or
        // SettingsActivity.
        mPresenter?.loadUserData()
    }

}

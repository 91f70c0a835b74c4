/*
 * Acts as a menu screen whose four tiles open sections of the app. Three tiles each build a
 * RecyclerFragment with a "type" argument from REC_TYPE and pass it to showFragment, which swaps
 * it into the host's container and keeps the drawer and title in step. The settings tile starts
 * SettingsActivity instead. Clicks only work after onViewCreated attaches this fragment as
 * listener to each tile.
 */
package info.selvatec.checkup.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import info.selvatec.checkup.R
import info.selvatec.checkup.ui.activity.SettingsActivity
import info.selvatec.checkup.utils.REC_TYPE

class HomeFragment : Fragment(), View.OnClickListener {

    //LAZY INITIATIONS
    val mNavBar: NavigationView by lazy { activity!!.findViewById<NavigationView>(R.id.nav_view) }

    override fun onClick(v: View?) {
        val mBundle = Bundle()
        val mFragment = RecyclerFragment()

        // A null view or any other id matches no branch, so nothing happens.
        when (v?.id) {
            R.id.mLnMensajes -> {
                mBundle.putInt("type", REC_TYPE.MENSAJES.mType)
                mFragment.arguments = mBundle
                showFragment(mFragment, getString(R.string.mensajes), R.id.nav_mensajes)
            }
            R.id.mLnEncuesta -> {
                mBundle.putInt("type", REC_TYPE.ASSIGNMENTS.mType)
                mFragment.arguments = mBundle
                showFragment(mFragment, getString(R.string.encuesta), R.id.nav_encuesta)
            }
            R.id.mLnMisResultados -> {
                mBundle.putInt("type", REC_TYPE.RESULTS.mType)
                mFragment.arguments = mBundle
                showFragment(mFragment, getString(R.string.resultados), R.id.nav_resultados)
            }
            R.id.mLnAjustes -> {
                startActivity(Intent(activity, SettingsActivity::class.java))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.mLnAjustes).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.mLnEncuesta).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.mLnMensajes).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.mLnMisResultados).setOnClickListener(this)
    }

    fun showFragment(mFragment: Fragment, mTitle: String, mId: Int) {

        // Replacing removes the current fragment from container, and the back stack entry, named
        // by the title, lets Back restore it.
        activity!!.supportFragmentManager.beginTransaction().replace(R.id.container, mFragment, mTitle).addToBackStack(
                mTitle).commit()

        // Checks the matching drawer item and sets the title so both reflect the new section.
        mNavBar.setCheckedItem(mId)
        activity!!.title = mTitle
    }
}

/*
 * Shows one list (messages, assignments or results), chosen by the integer "type" argument, and
 * opens a detail screen when an item is tapped. getData picks a RecyclerPresenter call from that
 * type. Results come back through the RecyclerViewFragment callbacks, which toggle the progress
 * bar, error layout and recycler and feed the adapter. onCreateView must run first, because it
 * creates the presenter and the receiver that onStart registers and onStop unregisters. Data is
 * requested on a fresh view, on every resume, on swipe and on an assignment broadcast.
 */
package info.selvatec.checkup.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crashlytics.android.Crashlytics
import info.selvatec.checkup.R
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.ui.activity.ChatActivity
import info.selvatec.checkup.ui.activity.EncuestaDetailActivity
import info.selvatec.checkup.ui.activity.ResultadosActivity
import info.selvatec.checkup.ui.adapter.RecyclerAdapter
import info.selvatec.checkup.ui.presenter.RecyclerPresenter
import info.selvatec.checkup.ui.view.OnItemClickInterface
import info.selvatec.checkup.ui.view.RecyclerViewFragment
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.ErrorView
import info.selvatec.checkup.utils.REC_TYPE
import info.selvatec.checkup.utils.init
import io.fabric.sdk.android.Fabric
import me.alexrs.prefs.lib.Prefs

class RecyclerFragment : Fragment(), RecyclerViewFragment, OnItemClickInterface.onAssignmentClick, OnItemClickInterface.onProfessionalClick {


    /**
     * One adapter lasts for the fragment's whole life and sends both kinds of item click back to
     * this fragment.
     */
    var mAdapter: RecyclerAdapter = RecyclerAdapter(this, this)
    var mPresenter: RecyclerPresenter? = null
    var mMessagesList: MutableList<Professionals> = ArrayList()
    var mAssignmentsList: MutableList<Assignments> = ArrayList()
    var mBroadCast: BroadcastReceiver? = null
    /**
     * Read once from arguments, so they must be set before first use, as HomeFragment does before
     * showing the fragment.
     */
    val mViewType: Int by lazy { arguments!!.getInt("type") }

    override fun onProfClick(mProfessional: Professionals) {
        val mIntent = Intent(activity, ChatActivity::class.java)
        mIntent.putExtra(Consts.DATA_PROFESSIONAL, mProfessional)
        startActivity(mIntent)
    }

    /**
     * The screen an assignment opens depends on which list this fragment shows, and the tapped
     * item goes with it as an extra.
     */
    override fun OnItemClick(mAssignments: Assignments) {
        var mIntent: Intent? = null
        if (mViewType == REC_TYPE.ASSIGNMENTS.mType) {
            mIntent = Intent(activity, EncuestaDetailActivity::class.java)
        } else if (mViewType == REC_TYPE.RESULTS.mType) {
            mIntent = Intent(activity, ResultadosActivity::class.java)
        }
        mIntent?.putExtra(Consts.DATA_DETAIL, mAssignments)
        startActivity(mIntent)
    }

    override fun onDataLoaded(mData: List<Any>, mType: String?) {
        if (mData.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = View.VISIBLE
            // Only the first element decides where the data is kept: Professionals go to
            // mMessagesList and Assignments to mAssignmentsList.
            if (mData[0] is Professionals) {
                mMessagesList = mData as MutableList<Professionals>
            } else if (mData[0] is Assignments) {
                mAssignmentsList = mData as MutableList<Assignments>
            }
            mAdapter.setItems(mData)
            mAdapter.mType = mType
        } else {
            // An empty result hides the list and replaces the error layout's content with a fresh
            // default ErrorView.
            requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mLinearError).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.mLinearError).removeAllViews()
            requireView().findViewById<LinearLayout>(R.id.mLinearError).addView(ErrorView(activity!!).init())
        }
    }

    override fun showLoading() {
        requireView().findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.mLinearError).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = View.GONE
    }

    override fun hideLoading(mError: Boolean) {
        // Does nothing while the fragment has no host activity.
        if (activity != null) {
            requireView().findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeFrag).isRefreshing = false
            // True shows the error layout in place of the list, and false shows the list.
            if (mError) {
                requireView().findViewById<LinearLayout>(R.id.mLinearError).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.mLinearError).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = View.VISIBLE
            }
        }
    }

    override fun onFailure(mError: String) {
        if (activity != null) {
            // Clears earlier error content so only the view built from this message remains;
            // visibility is left to hideLoading.
            requireView().findViewById<LinearLayout>(R.id.mLinearError).removeAllViews()
            requireView().findViewById<LinearLayout>(R.id.mLinearError).addView(ErrorView(activity!!).init(mError))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mPresenter = RecyclerPresenter(this, activity!!)

        Fabric.with(context, Crashlytics())

        if (mViewType == REC_TYPE.MENSAJES.mType) {
        }

        mBroadCast = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Reloads only for intents carrying an assignment extra, and only in the
                // assignments list, from local data since false is passed.
                if (intent.hasExtra(Consts.DATA_ASSIGNMENT)) {
                    if (mViewType == REC_TYPE.ASSIGNMENTS.mType) {
                        getData(false)
                    }
                }
            }
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every new view gets the recycler setup; the first load runs only on a fresh creation, not
        // when restoring saved state.
        requireView().findViewById<RecyclerView>(R.id.mRecycler).init(LinearLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.mRecycler).adapter = mAdapter
        if (savedInstanceState == null) {
            // True only when the stored login count is exactly 1. For example, a count of 1 makes
            // the assignments list call getEncuestas, while 2 or a missing value (default 0) reads
            // the local survey.
            getData(Prefs.with(activity).getInt(Consts.PREF_NUMBER_OF_LOGINS, 0) == 1)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeFrag).setOnRefreshListener { getData(true) }
    }

    fun getData(mFromSwipe: Boolean) {
        when {
            mViewType == REC_TYPE.MENSAJES.mType -> mPresenter?.getLocalProfesionals()
            // For assignments, a swipe (true) calls getEncuestas and every other caller reads the
            // local survey; messages and results use their local calls whatever the flag.
            mViewType == REC_TYPE.ASSIGNMENTS.mType -> if (mFromSwipe) mPresenter?.getEncuestas() else mPresenter?.getLocalSurvey()
            mViewType == REC_TYPE.RESULTS.mType -> mPresenter?.getLocalSurvey(mType = Consts.TYPE_RESULTS_DATA)
        }
    }

    override fun onResume() {
        super.onResume()
        getData(false)
    }

    override fun onStop() {
        super.onStop()
        // Passing true leaves the error layout showing and the list hidden until a later load, and
        // stops any refresh spinner.
        hideLoading(true)
        mPresenter?.unSusbcribeObservable()
        // Pairs with the registration in onStart, so the receiver only listens between start and
        // stop.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mBroadCast!!)
    }

    override fun onStart() {
        super.onStart()
        // mBroadCast is set in onCreateView, which runs before onStart, so the non-null assertion
        // holds here.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mBroadCast!!, IntentFilter(Consts.BROAD_ASSIGMENT_KEY))
    }
}

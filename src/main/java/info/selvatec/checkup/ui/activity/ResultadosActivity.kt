/*
 * Shows the results of one survey assignment passed in the launching intent under
 * Consts.DATA_DETAIL: header texts, a question picker in the toolbar, a line chart and a history
 * list. The activity hands itself to ResultsPresenter as its ResultView. Picking a question in the
 * spinner asks the presenter for results for that question and assignment. The callbacks
 * onResultLoaded and setHistoryData take the loaded data into the chart and the RecyclerView. The
 * dialog from showLoading is kept so hideLoading can close it, and the presenter is released in
 * onDestroy.
 */
package info.selvatec.checkup.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import info.selvatec.checkup.R
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Questions
import info.selvatec.checkup.model.ResponseSurveyResults
import info.selvatec.checkup.ui.adapter.HistoryAdapter
import info.selvatec.checkup.ui.presenter.ResultsPresenter
import info.selvatec.checkup.ui.view.ResultView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.init
import info.selvatec.checkup.utils.showProgressDialog

import io.fabric.sdk.android.Fabric

class ResultadosActivity : BaseActivity(), ResultView, AdapterView.OnItemSelectedListener {

    /**
     * Holds the dialog created by showLoading so that hideLoading can dismiss that same instance.
     */
    var mDialog: ProgressDialog? = null
    /**
     * Built lazily on first use, with this activity passed as both the context and the view.
     */
    val mPresenter by lazy {
        ResultsPresenter(this, this)
    }
    var mAdapterHistory: HistoryAdapter? = null
    var mAssignment: Assignments? = null
    /**
     * Copy of the assignment's questions that backs the toolbar spinner, so a spinner position is
     * also an index into survey.questions.
     */
    var mQuestionList: MutableList<Questions> = ArrayList()
    /**
     * Last response stored through setResponseData and returned by getResponseData; it stays null
     * until set.
     */
    var mResponseGraph: ResponseSurveyResults? = null
    /**
     * Name of the most recently chosen double or numeric question; choosing another type leaves
     * the previous name in place.
     */
    var mQuestionSelected: String = ""
    val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    override fun setResponseData(mResponse: ResponseSurveyResults) {
        mResponseGraph = mResponse
    }

    override fun getResponseData(): ResponseSurveyResults? {
        return mResponseGraph
    }

    override fun hideLoading() {
        mDialog?.dismiss()
    }

    /**
     * Builds a new HistoryAdapter on each call and attaches it to the results list, replacing
     * whatever list was shown before.
     */
    override fun setHistoryData(mhistory_values: java.util.ArrayList<ResponseSurveyResults.history.history_values>) {
        mAdapterHistory = HistoryAdapter()
        mAdapterHistory?.items = mhistory_values
        val pRecycler = findViewById<RecyclerView>(R.id.mRecyclerResultados)
        pRecycler.adapter = mAdapterHistory
    }

    /**
     * Position indexes survey.questions directly, which works because mQuestionList keeps the same
     * order. Only QUESTION_TYPE_DOUBLE and QUESTION_TYPE_NUMERIC questions show the chart and
     * scroll to it; every other type hides it. In both cases results are requested with the
     * question's id and the assignment id. Android spinners report their initial selection, so
     * this also runs once after setup with position 0.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (mAssignment?.survey?.questions!![position].question_type_id == Consts.QUESTION_TYPE_DOUBLE || mAssignment?.survey?.questions!![position].question_type_id == Consts.QUESTION_TYPE_NUMERIC) {
            findViewById<LineChart>(R.id.mResultChart).visibility = View.VISIBLE
            mQuestionSelected = mAssignment?.survey?.questions!![position].name
            // Scrolls the nested view to the chart's own x and y coordinates so the newly shown
            // chart comes into view.
            findViewById<NestedScrollView>(R.id.mNested).smoothScrollTo(findViewById<LineChart>(R.id.mResultChart).x.toInt(), findViewById<LineChart>(R.id.mResultChart).y.toInt())
        } else {
            findViewById<LineChart>(R.id.mResultChart).visibility = View.GONE
        }
        mPresenter.loadResults(mAssignment?.survey?.questions!![position].question_id, mAssignment?.id)

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Replaces the chart data with the given sets and hides the x axis and the description. It
     * then animates both axes over 1000 ms, and invalidate forces the redraw.
     */
    override fun onResultLoaded(mDataSets: List<ILineDataSet>) {
        findViewById<LineChart>(R.id.mResultChart).xAxis.isEnabled = false
        findViewById<LineChart>(R.id.mResultChart).setData(LineData(mDataSets))
        findViewById<LineChart>(R.id.mResultChart).animateXY(1000, 1000)
        findViewById<LineChart>(R.id.mResultChart).description.isEnabled = false

        findViewById<LineChart>(R.id.mResultChart).invalidate()
    }

    override fun showLoading() {
        mDialog = showProgressDialog(R.string.loading_request)
    }

    /**
     * Without Consts.DATA_DETAIL the activity shows a toast and finishes. Otherwise it fills the
     * header texts from the assignment and adds a question spinner to the toolbar. The spinner is
     * built on the action bar's themed context so it takes the toolbar's styling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_resultados)
        setSupportActionBar(toolbar)
        findViewById<RecyclerView>(R.id.mRecyclerResultados).init(LinearLayoutManager.VERTICAL)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { v -> finish() }
        if (intent.hasExtra(Consts.DATA_DETAIL)) {
            mAssignment = intent.extras!!.getSerializable(Consts.DATA_DETAIL) as Assignments
            for (q in mAssignment?.survey?.questions!!) {
                mQuestionList.add(q)
            }
            title = mAssignment?.survey?.name

            findViewById<TextView>(R.id.mTxtResultProfressionalName).text = mAssignment?.professional_name
            findViewById<TextView>(R.id.mTxtResultProfressionalEntity).text = mAssignment?.entity_name
            findViewById<TextView>(R.id.mTxtResultDetail).text = mAssignment?.survey?.description
            // ScrollingMovementMethod lets a long survey description scroll inside its own
            // TextView.
            findViewById<TextView>(R.id.mTxtResultDetail).movementMethod = ScrollingMovementMethod()


            val spinner = Spinner(supportActionBar?.themedContext)
            // ArrayAdapter renders each question through its toString.
            val adapter = ArrayAdapter<Questions>(this, R.layout.spinner_item, mQuestionList)
            adapter.setDropDownViewResource(R.layout.spinner_list_drop)
            spinner.adapter = adapter
            spinner.onItemSelectedListener = this
            toolbar.addView(spinner)
        } else {
            Toast.makeText(this, R.string.error_no_param_passed, Toast.LENGTH_SHORT).show()
            finish()
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The presenter is released after the superclass teardown has run.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPresenter.onDestroy()
    }

    /**
     * Returning false keeps the activity from showing any options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return false
    }
}

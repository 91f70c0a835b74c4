/*
 * Loads survey results for one question and turns them into chart data sets and history rows for a
 * ResultView. loadResults either reuses the response the view already holds or fetches it through
 * an Api built with the stored user token. A fetched response is stored in the view before
 * setDataOnActivity reads it back. setDataOnActivity builds line data sets through loadEntries and
 * always ends by passing filtered history and hiding the loading indicator. onDestroy disposes the
 * pending request held in mCall.
 */
package info.selvatec.checkup.ui.presenter

import android.content.Context
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.ColorTemplate

import info.selvatec.checkup.R
import info.selvatec.checkup.model.ResponseSurveyResults
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.view.ResultView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.isConnectingToInternet
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.alexrs.prefs.lib.Prefs

import timber.log.Timber

class ResultsPresenter(val mResultView: ResultView, val mContext: Context) {

    /**
     * Built once per presenter, so the token read here stays fixed for the presenter's lifetime.
     */
    val api: Api = retrofit(token = Prefs.with(mContext).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java)
    var mCall: Disposable? = null

    fun loadResults(mQuestionId: Int, mAssignMentId: Int?) {
        // A response the view already holds skips the network and goes straight to rebuilding the
        // chart.
        if (mResultView.getResponseData() == null) {
            if (mContext.isConnectingToInternet()) {
                mResultView.showLoading()
                // The request runs on a new thread and delivers on the main thread; doOnComplete
                // fires after the success callback has stored the response, so setDataOnActivity
                // reads the fresh data.
                mCall = api.getAssigmentResults(mQuestionId, mAssignMentId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete { setDataOnActivity(mQuestionId) }
                        .subscribe(
                                // Success
                                { results ->
                                    if (results.success) {
                                        mResultView.setResponseData(results)
                                    } else {
                                        // A failed response is not stored, so the following
                                        // setDataOnActivity finds no data, draws no chart and only
                                        // clears history and loading.
                                        Toast.makeText(mContext, R.string.error_request_failure, Toast.LENGTH_SHORT).show()
                                    }
                                },
                                // Error
                                { err ->
                                    Toast.makeText(mContext, err.message, Toast.LENGTH_SHORT).show()
                                    Timber.e(err, err.message)
                                    // Completion never fires after an error, so the loading
                                    // indicator is hidden here instead.
                                    mResultView.hideLoading()
                                })
            } else {
                Toast.makeText(mContext, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
            }
        } else {
            setDataOnActivity(mQuestionId)
        }
    }

    private fun setDataOnActivity(mQuestionId: Int) {
        val data = mResultView.getResponseData()

        // Only the first y-axis entry whose question_id matches is used; with none, onResultLoaded
        // is not called.
        val yAxis = data?.data?.graph?.yAxis?.firstOrNull { it.question_id == mQuestionId }
        val mEntries: MutableList<Entry> = mutableListOf()
        if (yAxis != null) {
            val mDataList: MutableList<ILineDataSet> = mutableListOf()
            if (yAxis.question_type_id == Consts.QUESTION_TYPE_NUMERIC) {
                for (value in yAxis.values) {
                    try {
                        // Each numeric value is expected as a list [x, y]; for example [3, 7.5]
                        // becomes Entry(3f, 7.5f), while non-lists, empty lists and points that
                        // fail the casts are skipped.
                        val point = value as? ArrayList<*>
                        if (point != null && point.size != 0) {
                            mEntries.add((Entry((point[0] as Number).toDouble().toFloat(), (point[1] as Number).toDouble().toFloat())))
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                mDataList.add(loadEntries(mEntries, yAxis.name, ColorTemplate.MATERIAL_COLORS))
            }
            // In this type each value is a whole series of [x, y] points, and series i gets
            // palette colors[i] and an unfilled line; values [[[1,2],[2,3]], [[1,5]]] give two
            // data sets of two and one entries.
            if (yAxis.question_type_id == Consts.QUESTION_TYPE_DOUBLE) {
                val colors: MutableList<IntArray> = mutableListOf()
                colors.add(ColorTemplate.MATERIAL_COLORS)
                colors.add(ColorTemplate.LIBERTY_COLORS)
                try {
                    for (i in 0 until (yAxis.values.size)) {
                        mEntries.clear()
                        val set = yAxis.values[i] as? ArrayList<*>
                        if (set != null) {
                            for (doubleX in set) {
                                try {
                                    val point = doubleX as? ArrayList<*>
                                    if (point != null && point.size != 0) {
                                        mEntries.add((Entry((point[0] as Number).toDouble().toFloat(), (point[1] as Number).toDouble().toFloat())))
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                        // Each data set keeps its own copy, since mEntries is cleared for the next series
                        mDataList.add(loadEntries(mEntries.toList(), yAxis.name, colors[i], false))
                    }
                } catch (e: Exception) {
                    // Any exception in the series loop stops adding further series; those already
                    // added are still passed to the view.
                    Toast.makeText(mContext, "${e.message}, ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    Timber.e(e)
                }
            }
            Timber.i(mDataList.toString())

            mResultView.onResultLoaded(mDataList)
        }

        // History is filtered by question whether or not a chart was built, and loading is hidden
        // last.
        val dataEntries: ArrayList<ResponseSurveyResults.history.history_values> = ArrayList()
        data?.data?.history?.forEach {
            it.values.forEach {
                if (it.question_id == mQuestionId) {
                    dataEntries.add(it)
                }
            }
        }

        mResultView.setHistoryData(dataEntries)

        mResultView.hideLoading()
    }

    private fun loadEntries(mEntries: List<Entry>, mQuestionSelected: String, colors: IntArray, filled: Boolean = true): ILineDataSet {
        val lineDataSet = LineDataSet(mEntries, mQuestionSelected)
        lineDataSet.color = ContextCompat.getColor(mContext, R.color.colorPrimary)
        lineDataSet.valueTextColor = ContextCompat.getColor(mContext, R.color.colorAccent)
        lineDataSet.setDrawCircles(true)
        lineDataSet.setDrawCircleHole(true)
        lineDataSet.setDrawFilled(filled)
        // Setting the palette replaces the single colour set above, so the line takes its colours
        // from the given palette.
        lineDataSet.colors = ColorTemplate.createColors(colors)
        return lineDataSet
    }

    fun onDestroy() {
        // Disposing stops the callbacks from touching the view after it is torn down.
        mCall?.dispose()
    }
}

package info.selvatec.checkup.ui.view

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import info.selvatec.checkup.model.ResponseSurveyResults

interface ResultView {
    /**
     * Implementers must keep the latest results; null until they are loaded.
     */
    fun setResponseData(mResponse: ResponseSurveyResults)
    fun getResponseData(): ResponseSurveyResults?
    fun hideLoading()
    fun showLoading()
    fun onResultLoaded(mDataSets: List<ILineDataSet>)
    /**
     * Takes an ArrayList, not a read-only List.
     */
    fun setHistoryData(mhistory_values:ArrayList<ResponseSurveyResults.history.history_values>)
}

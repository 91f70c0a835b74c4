/*
 * Loading callbacks for a survey question screen; hiding reports error state and message.
 */
package info.selvatec.checkup.ui.view

interface SurveyQuestionView {
    fun showLoading(mMessage: Int)
    fun hideLoading(mError: Boolean, mMessage:String? = "")
}

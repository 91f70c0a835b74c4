/*
 * A single callback for a survey measurement result; implementations may throw JSONException.
 */
package info.selvatec.checkup.ui.view

import org.json.JSONException

interface SurveyView {
    @Throws(JSONException::class)
    fun onSurveyMeasurement(mData: String? = null, success: Boolean = false)
}

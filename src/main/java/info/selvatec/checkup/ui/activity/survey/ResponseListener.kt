/*
 * Callbacks a survey step uses to report answers, go back and fetch earlier answers.
 */
package info.selvatec.checkup.ui.activity.survey

interface ResponseListener {
    fun onResponse(response: String)
    fun onPreviousQuestionPressed()
    fun onQuestionAlreadyResponded(position: Int): String
}

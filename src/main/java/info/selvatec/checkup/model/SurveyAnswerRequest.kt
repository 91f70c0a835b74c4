/*
 * Nests answers for submission: each assignment holds timestamped answer batches, and each batch
 * holds question answers with a value and their own timestamp.
 */
package info.selvatec.checkup.model

import java.util.ArrayList

class SurveyAnswerRequest (
    val assignments: List<assignment>
) {
    class assignment (
        val assignment_id: Int,
        val answers: ArrayList<answerRequest>
    ) {
        class answerRequest (
            var created_at: String,
            val questions: ArrayList<question>
        )

        class question (
            val question_id: Int, val question_type_id: Int,
            var value: String, var created_at: String
        ) {
            /**
             * These two start as an empty string and zero until assigned after construction, and
             * toString prints both.
             */
            var survey_current: String = ""
            var survey_id: Int = 0

            override fun toString(): String {
                return "question(question_id=$question_id, question_type_id=$question_type_id, value='$value', created_at='$created_at', survey_current='$survey_current', survey_id=$survey_id)"
            }
        }
    }
}

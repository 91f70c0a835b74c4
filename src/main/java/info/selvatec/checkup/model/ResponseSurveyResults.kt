/*
 * Holds a survey-results reply as nested plain value classes: a success flag, a message, an error
 * and a data block that pairs graph series with an answer history. Each history entry lists
 * per-question answer values, and each of those may carry its selectable options. The classes hold
 * no logic beyond their toString overrides.
 */
package info.selvatec.checkup.model

import java.util.ArrayList

class ResponseSurveyResults (
    val success: Boolean,
    val msg: String,
    val error: ErrorResponse,
    val data: dataResults
) {
    /**
     * Splits the results into the graph axes and the list of history entries; toString prints both
     * lists through each element's own toString.
     */
    class dataResults (val graph: graph, val history: ArrayList<history>) {
        override fun toString(): String {
            return "dataResults(graph=$graph, history=$history)"
        }
    }

    class graph (val yAxis: ArrayList<YAxis>) {
        override fun toString(): String {
            return "graph(yAxis=$yAxis)"
        }

        /**
         * One axis per question; values is typed as Any, so readers must cast each element
         * themselves.
         */
        class YAxis (val question_id: Int, val name: String,
                     val question_type_id: Int, val values: ArrayList<Any>) {
            override fun toString(): String {
                return "YAxis(question_id=$question_id, name='$name', question_type_id=$question_type_id, values=$values)"
            }
        }
    }

    class history (
        val assignment_id: Int,
        val created_at: String,
        val init_date: Int,
        val values: ArrayList<history_values>,
        val options: ArrayList<Any>
    ) {
        override fun toString(): String {
            return "history(assignment_id=$assignment_id, created_at='$created_at', init_date=$init_date, values=$values, options=$options)"
        }

        class history_values (
            val answer_id: Int,
            val question_id: Int,
            val value: String,
            val question_type_id: Int,
            val question_name: String,
            val init_date: Int,
            val options: ArrayList<option_values>
        ) {
            /**
             * Prints only the type id and question name, leaving out answer_id, value, init_date
             * and options.
             */
            override fun toString(): String {
                return "history_values(question_type_id=$question_type_id, question_name='$question_name')"
            }

            class option_values (
                val id: Int,
                val question_id: Int,
                val name: String
            ) {
                override fun toString(): String {
                    return "option_values(id=$id, question_id=$question_id, name=$name)"
                }
            }
        }
    }
}

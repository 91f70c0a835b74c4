/*
 * Serializable pair of limits, kept as strings, for one question in one assignment.
 */
package info.selvatec.checkup.model

import java.io.Serializable

class Monitor(
    val id: Int, val assignment_id: Int, val question_id: Int, val upper_limit: String, val lower_limit: String
) : Serializable {
}

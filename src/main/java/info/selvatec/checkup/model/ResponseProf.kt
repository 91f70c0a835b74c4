/*
 * Reply with status, message, error and the list of Professionals records.
 */
package info.selvatec.checkup.model

class ResponseProf(
    val success: Boolean,
    val msg: String,
    val error: ErrorResponse,
    val professionals: ArrayList<Professionals>
)

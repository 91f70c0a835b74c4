/*
 * Server reply with a success flag, message, error and a list of assignments. toString prints all
 * four.
 */
package info.selvatec.checkup.model

class ResponseAssignments(val success: Boolean, val msg: String, val error: ErrorResponse, val assignments: List<Assignments>) {

    override fun toString(): String {
        return "ResponseAssignments(success=$success, msg='$msg', error=$error, assignments=$assignments)"
    }
}

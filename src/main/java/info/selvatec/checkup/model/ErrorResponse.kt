package info.selvatec.checkup.model

/**
 * Pairs a code with a message; toString wraps both in single quotes.
 */
class ErrorResponse(val code : String, val msg  : String) {
    override fun toString(): String {
        return "ErrorResponse(code='$code', msg='$msg')"
    }
}

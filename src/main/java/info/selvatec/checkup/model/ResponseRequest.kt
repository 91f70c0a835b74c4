/*
 * Generic reply with only a success flag, message and error, and a readable toString.
 */
package info.selvatec.checkup.model

class ResponseRequest(
    val success: Boolean,
    val msg: String,
    val error: ErrorResponse
){
    override fun toString(): String {
        return "ResponseRequest(success=$success, msg='$msg', error=$error)"
    }
}

/*
 * Login reply with status, message, error, session token, user profile and a Firebase token.
 */
package info.selvatec.checkup.model

class ResponseLogin(
    val success: Boolean,
    val msg: String,
    val error: ErrorResponse,
    val token: String,
    val profile: User,
    val firebase_token: String
)

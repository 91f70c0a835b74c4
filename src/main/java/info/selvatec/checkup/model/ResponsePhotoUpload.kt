/*
 * Upload reply with status, message, error and a photo string.
 */
package info.selvatec.checkup.model

class ResponsePhotoUpload(
    val success: Boolean,
    val msg: String,
    val error: ErrorResponse,
    val photo: String
)

/*
 * Reply with Android tokens as plain strings and iOS tokens paired with a locale.
 */
package info.selvatec.checkup.model

import java.util.ArrayList

class ResponseTokens (
    val success: Boolean,
    val msg: String,
    val error: ErrorResponse,
    val tokensAndroid: ArrayList<String>,
    val tokensIOS: ArrayList<TokensiOS>
)

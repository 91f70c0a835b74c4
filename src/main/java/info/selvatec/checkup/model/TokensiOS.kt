/*
 * An iOS device token paired with its locale string.
 */
package info.selvatec.checkup.model

class TokensiOS (
    val token: String,
    val locale: String
)

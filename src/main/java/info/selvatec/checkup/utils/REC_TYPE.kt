/*
 * Record categories, each mapped to a fixed integer code.
 */
package info.selvatec.checkup.utils

enum class REC_TYPE(val mType: Int) {
    MENSAJES(1),
    ASSIGNMENTS(2),
    RESULTS(3)
}

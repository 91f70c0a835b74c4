/*
 * Server reply that lists identification types, each with its name translated per locale, plus a
 * success flag and an error.
 */
package info.selvatec.checkup.model

class ResponseId(val identification_types: List<Identification_Types>, val success: Boolean, val error: ErrorResponse) {

    data class Identification_Types(
        val id: Int,
        val tag: String,
        val translation: List<Id_Types_Translations>,
        val name: String
    ) {
        /**
         * Returns the base name rather than any entry of translation.
         */
        override fun toString(): String {
            return name
        }
        data class Id_Types_Translations(
            val id: Int,
            val identification_type_id: Int,
            val name: String,
            val locale: String
        )
    }
}

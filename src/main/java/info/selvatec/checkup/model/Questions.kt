package info.selvatec.checkup.model

import java.io.Serializable

/**
 * Modelo de preguntas
 */
class Questions(
    val id: Int,
    val survey_id: Int,
    val question_type_id: Int,
    val name: String,
    val description: String,
    val order: Int,
    val options: List<Questions_Options>,
    val question_id: Int,
    val new_question: Boolean,
    var question_child: Int,
    val monitors: ArrayList<Monitor>
): Serializable {

    /**
     * Retorna el nombre de la pregunta,
     * recortado a 40 caracteres con "..."
     */
    override fun toString(): String {
        // Names over 40 characters become the first 40 plus "...", so a 50-character name gives 43
        // characters; exactly 40 stays unchanged.
        return when(name.length > 40){
            true -> {
                // The length check above keeps substring(0,40) within bounds.
                name.substring(0,40)+"..."
            }
            false -> {
                name
            }
        }
    }

    /**
     * Retorna id, pregunta hija y nombre en un solo texto
     */
    fun getData(): String
        = "$id .. $question_child .. $name"


    /**
     * Modelo de las opciones de las preguntas
     */
    class Questions_Options(
        val id: Int,
        val question_id: Int,
        val concept_id: Int,
        val name: String,
        val order: Int,
        var question_child: Int,
        val parent: Int,
        val position: Int
    ): Serializable {

        /**
         * Retorna el nombre de la opción
         */
        override fun toString(): String {
            return this.name
        }
    }
}

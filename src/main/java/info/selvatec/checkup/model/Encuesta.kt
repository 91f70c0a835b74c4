package info.selvatec.checkup.model

import java.io.Serializable

/**
 * Data class whose equals, hashCode and copy use all six fields; only estado can be reassigned
 * after construction.
 */
data class Encuesta(val id : Int = 0, val titulo : String = "",
               val medico : String = "", val entidad : String = "", var estado : String = "",
                    val notas : String = "") : Serializable{
    override fun toString(): String {
        return "Encuesta(id=$id, titulo=$titulo, medico=$medico, entidad=$entidad, estado=$estado, notas=$notas)"
    }
}

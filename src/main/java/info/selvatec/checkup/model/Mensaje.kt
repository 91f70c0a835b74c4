package info.selvatec.checkup.model

/**
 * Data class of an id and five strings, all defaulted, so it can be built with no arguments;
 * equality compares all six fields.
 */
data class Mensaje(val id : Int = 0, val medico_nombre : String = "", val medico_eps : String = "",
              val hora : String = "", val fecha : String = "", val medico_image : String = "") {
    override fun toString(): String {
        return "Mensaje(id=$id, medico_nombre=$medico_nombre, medico_eps=$medico_eps, hora=$hora, fecha=$fecha, medico_image=$medico_image)"
    }
}

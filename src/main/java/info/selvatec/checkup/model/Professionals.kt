/*
 * Serializable record of a professional linked to a patient and an entity. Only
 * patient_entity_professional_id and user_id must be given. Every other field defaults to an empty
 * string or zero, and professional_id is the only field that can change later.
 */
package info.selvatec.checkup.model

import java.io.Serializable

class Professionals(
    val patient_entity_professional_id: Int,
    val entity_name: String = "",
    val entity_nit: String = "",
    val identification_type_id: Int = 0,
    val tag: String = "",
    val name: String = "",
    val identification_number: String = "",
    val first_name: String = "",
    val middle_name: String = "",
    val last_name: String = "",
    val maiden_name: String = "",
    val photo: String = "",
    val user_id: Int,
    val patient_id: String = "",
    var professional_id: String = ""

): Serializable {

    /**
     * Names every field in one string, with text values in single quotes, so empty defaults appear
     * as ''.
     */
    override fun toString(): String {
        return "Professionals(patient_entity_professional_id=$patient_entity_professional_id, entity_name='$entity_name', entity_nit='$entity_nit', identification_type_id=$identification_type_id, tag='$tag', name='$name', identification_number='$identification_number', first_name='$first_name', middle_name='$middle_name', last_name='$last_name', maiden_name='$maiden_name', photo='$photo', user_id=$user_id, patient_id='$patient_id', professional_id='$professional_id')"
    }
}

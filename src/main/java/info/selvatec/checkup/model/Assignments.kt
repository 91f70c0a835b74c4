/*
 * Links a survey to an entity, a professional and a user, along with that survey's alarm groups
 * and measurements; the nested classes are Serializable too.
 */
package info.selvatec.checkup.model

import java.io.Serializable

class Assignments(val id : Int,val survey_id : Int, val patient_entity_professional_id : Int, val entity_id : Int,
                  val entity_nit :String, val entity_name : String, val professional_identification : String,
                  val professional_name : String, val survey: Survey, val user_id : Int, val alarms : ArrayList<Alarms>,
                  val measurement : ArrayList<Measurement> = arrayListOf()) : Serializable {

    class Measurement(val question_id : Int, val option_name : String) : Serializable{
        override fun toString(): String {
            return "Measurement(question_id=$question_id, option_name='$option_name')"
        }
    }

    /**
     * Holds upper and lower limits as strings for a question; there is no toString override, so it
     * prints the default object form.
     */
    class Monitors(val id: Int, val assignment_id: Int, val question_id : Int,
                   val upper_limit : String, val lower_limit : String) : Serializable

}

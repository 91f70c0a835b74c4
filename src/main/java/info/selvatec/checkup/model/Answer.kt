/*
 * Holds one answer to a question within a survey and implements Serializable.
 */
package info.selvatec.checkup.model

import java.io.Serializable
import java.util.Calendar
import java.util.Date

data class Answer (val id : Int = 0,val question_id : Int,val data_answer : String,
               val survey_id :Int, val crated : Date = Calendar.getInstance().time, val question_type : Int) : Serializable{

    /**
     * Declared outside the constructor, so the data-class equals, hashCode and copy ignore it.
     */
    var current_survey = ""

    override fun toString(): String {
        return "Answer(id=$id, question_id=$question_id, data_answer=$data_answer, survey_id=$survey_id, crated=$crated, question_type=$question_type)"
    }
}

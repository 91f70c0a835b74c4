/*
 * Pairs an integer type with a list of per-question entries; both classes are Serializable, so an
 * Alarms object and its entries can be serialized together.
 */
package info.selvatec.checkup.model

import java.io.Serializable

class Alarms(val type : Int, val data : ArrayList<AlarmsData>) : Serializable {
    /**
     * Every field has a default, so an empty entry can be built with no arguments.
     */
    class AlarmsData(val question_id : Int = 0,
                     val interval : String = "",
                     val value :  String = "",
                     val days : List<Int> = arrayListOf(),
                     val time : Int = 0) : Serializable{
        override fun toString(): String {
            return "AlarmsData(question_id=$question_id, interval='$interval', value='$value', days=$days, time=$time)"
        }
    }

    override fun toString(): String {
        return "Alarms(type=$type, data=$data)"
    }
}

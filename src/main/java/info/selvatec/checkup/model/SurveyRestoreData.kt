/*
 * Records a saved survey session: a file name, a creation time, indexed responses and a list of
 * current indexes.
 */
package info.selvatec.checkup.model

import java.util.ArrayList

class SurveyRestoreData (
    val fileName: String,
    val created: String,
    var data: ArrayList<SurveyData>,
    var currentIndex: ArrayList<Int>
) {

    /**
     * index ties a response to its position; toString leaves out created.
     */
    class SurveyData (val index: Int, var response: String, var created: String) {
        override fun toString(): String {
            return "SurveyData(index=$index, response='$response')"
        }
    }

    override fun toString(): String {
        return "SurveyRestoreData(fileName='$fileName', created='$created', data=$data, currentIndex=$currentIndex)"
    }
}

/*
 * A survey with its texts, status, owner, timestamps and a mutable question list, marked
 * Serializable.
 */
package info.selvatec.checkup.model

import java.io.Serializable
import java.util.ArrayList

open class Survey (
  val id: Int,
  val name: String, val description: String,
  val welcome: String, val goodbye: String,
  val status_id: Int, val owner_id: Int,
  val created_at: String, val updated_at: String,
  val deleted_at: String, val status_name: String,
  var questions: ArrayList<Questions>, var localState: String
): Serializable {
  /**
   * Starts empty on every new instance, since no constructor parameter sets it.
   */
  var current_survey: String = ""
}

/*
 * Callbacks for an assignment detail screen: the loaded assignment or error text.
 */
package info.selvatec.checkup.ui.view

import info.selvatec.checkup.model.Assignments

interface DetailView {
    fun onAssigmentLoaded(assignment: Assignments)
    fun onErrorloadingAssigment(error:String)
}

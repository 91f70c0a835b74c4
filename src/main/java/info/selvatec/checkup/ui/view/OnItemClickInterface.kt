/*
 * Groups two click-listener interfaces, one for assignment list items and one for professional
 * list items.
 */
package info.selvatec.checkup.ui.view

import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Professionals

class OnItemClickInterface {
    interface onAssignmentClick {
        fun OnItemClick(mAssignments: Assignments)
    }
    interface onProfessionalClick {
        fun onProfClick(mProfessional: Professionals)
    }
}

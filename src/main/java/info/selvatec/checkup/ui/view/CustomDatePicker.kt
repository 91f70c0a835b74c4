/*
 * A DatePicker that asks its parent not to intercept at the start of each gesture, so scrolling
 * containers leave the gesture to it.
 */
package info.selvatec.checkup.ui.view

import android.content.Context
import android.view.MotionEvent
import android.widget.DatePicker

class CustomDatePicker(val mContext: Context) : DatePicker(mContext) {
    // Keeps scrolling parents from stealing the picker's touch gestures
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.actionMasked == MotionEvent.ACTION_DOWN){
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Returning false still passes the events on to the picker's own child views.
        return false
    }
}

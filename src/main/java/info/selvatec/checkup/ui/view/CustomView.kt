/*
 * Builds form widgets in code: a Material text field wrapping an edit text, and a date picker set
 * to today with its calendar view hidden. Both builders start from the base params below and then
 * replace the margins, so the init margins reach only a caller that uses mParams directly.
 */
package info.selvatec.checkup.ui.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.DatePicker
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import info.selvatec.checkup.R
import java.util.Calendar

/**
 * Every view built by one instance gets its own copy of mParams; each create method sets the copy's
 * fields before assigning it.
 */
class CustomView(val mContext: Context, val mId:Int = 0) {
    val mParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT)

    init {
        mParams.setMargins(10,55,10,25)
    }

    /**
     * mType is an InputType bit set, and the hint defaults to the hint_question string.
     */
    fun createInput(mType:Int,mPlaceHolder:String = mContext.getString(R.string.hint_question)): TextInputLayout {
        val mTextInput = TextInputLayout(mContext)
        val mInit = TextInputEditText(mContext)
        val mParams = LinearLayout.LayoutParams(this.mParams)
        // Number inputs, with or without flags such as decimal, get the 5-character cap, e.g.
        // "12345".
        if ((mType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER)
            mInit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        mInit.inputType = mType
        mTextInput.hint = mPlaceHolder
        // Text fields stretch to the parent's width, unlike the base's wrap-content width.
        mParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        mParams.setMargins(20,50,20,10)
        mTextInput.layoutParams = mParams
        mTextInput.addView(mInit)
        return mTextInput
    }

    fun createDateInput(onDateChangedListener: DatePicker.OnDateChangedListener):DatePicker{
        val c = Calendar.getInstance()
        val mParams = LinearLayout.LayoutParams(this.mParams)
        mParams.setMargins(0,35,0,35)
        mParams.gravity = Gravity.CENTER
        // CustomDatePicker keeps a scrolling form from taking the picker's spinner gestures.
        val mDate = CustomDatePicker(mContext)
        mDate.layoutParams = mParams
        mDate.calendarViewShown = false
        // Calendar.MONTH is zero-based, as DatePicker.init expects, so March is passed as 2; the
        // listener reacts to later changes.
        mDate.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),onDateChangedListener)
        return mDate
    }
}

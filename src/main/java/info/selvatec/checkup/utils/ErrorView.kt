package info.selvatec.checkup.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import info.selvatec.checkup.R

/**
 * The message shown in place of an empty or failed list.
 */
class ErrorView(val mActivity: Activity) {

    /**
     * Without a message it shows the empty-list text.
     */
    fun init(mMessage: String? = null): View {
        val mView = LayoutInflater.from(mActivity).inflate(R.layout.view_error, null, false)
        mView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mView.findViewById<TextView>(R.id.mTxtError)!!.text = mMessage ?: mActivity.getString(R.string.error_empty_data)
        return mView
    }
}

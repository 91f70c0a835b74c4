package info.selvatec.checkup.utils

import android.widget.ListView

class ListViewUtils {
    /**
     * Positions of the checked rows in ascending order; empty for a null list or one without a
     * choice mode.
     */
    fun getCheckedPositions(mListView: ListView?): List<Int> {
        val mChecked = mListView?.checkedItemPositions ?: return emptyList()
        return (0 until mChecked.size()).filter { mChecked.valueAt(it) }.map { mChecked.keyAt(it) }
    }
}

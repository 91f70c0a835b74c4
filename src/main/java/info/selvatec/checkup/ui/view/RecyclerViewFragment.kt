/*
 * Callbacks for a list screen: loading, loaded items with an optional type, and failure.
 */
package info.selvatec.checkup.ui.view

interface RecyclerViewFragment {
    fun hideLoading(mError: Boolean)
    fun onDataLoaded(mData: List<Any>,mType:String? = null)
    fun onFailure(mError:String)
    fun showLoading()
}

/*
 * Callbacks a chat screen receives: message sends, loaded message lists, loading state, and token
 * refresh results.
 */
package info.selvatec.checkup.ui.view

import info.selvatec.checkup.model.Messages

interface ChatView {
    fun onMessageAdded(mAdded:Boolean)
    fun onChatLoaded(mMessages:List<Messages>)
    fun showLoading()
    fun hideLoading(mError:Boolean? = false, mMessage:String? = "")
    fun onTokenRefreshed(success:Boolean,ex:Throwable? = null)
}

/*
 * Callbacks for a profile screen: loading, the loaded user, offline state, and results of profile,
 * password or photo updates.
 */
package info.selvatec.checkup.ui.view

import info.selvatec.checkup.model.User

interface PerfilView {
    fun showLoading(mMessage: Int)
    fun hideLoading()
    fun onDataLoaded(mUser: User)
    fun onNoInternet()
    fun onProfileUpdate()
    fun onPasswordUpdate(mUpdated: Boolean, mMessage: String)
    fun onProfilePhotoUpdate(mPhotoPath: String)
}

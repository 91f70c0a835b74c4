/*
 * Callbacks for the main screen: the logged-in user, logout, or no user.
 */
package info.selvatec.checkup.ui.view

import info.selvatec.checkup.model.User

interface MainView {
    fun onLoadView(mUser: User)
    fun onLogOut()
    fun onNoUserLogged()

}

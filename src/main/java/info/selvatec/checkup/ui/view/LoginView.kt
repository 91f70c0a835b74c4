/*
 * Callbacks for a login screen: field errors keyed by input id, loading messages by resource id,
 * login or restore outcomes, and an identification-type spinner adapter.
 */
package info.selvatec.checkup.ui.view

import android.widget.ArrayAdapter
import info.selvatec.checkup.model.ResponseId
import info.selvatec.checkup.model.User

interface LoginView {
    fun onFormError(mInputId: Int,mError:String)
    fun onFormValid(mUsuario: User)
    fun showLoading(mMessage: Int)
    fun hideLoading()
    fun onLoginSuccess()
    fun onRestoreSuccess()
    fun onLoginFailed(mMessage: String)
    fun loadSpinner(mAdapter:ArrayAdapter<ResponseId.Identification_Types>)
}

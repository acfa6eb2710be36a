/*
 * Bundles what a phone login submission needs into a four-String function object, so callers pass
 * only cc, ph, code and uname.
 */
package com.galveza.app

import androidx.compose.runtime.MutableState
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PhoneLoginSubmitCallback(
    val scope: CoroutineScope,
    val api: XtreamApi,
    val loginBusy: MutableState<String?>,
    val prefs: PrefsStore,
    val user: MutableState<UserProfile?>,
    val loginError: MutableState<String?>,
) : (String, String, String, String) -> Unit {

    /**
     * The four arguments are passed on unchanged, after the held scope, API and state.
     */
    override fun invoke(cc: String, ph: String, code: String, uname: String) {
        return submitPhoneLogin(scope, api, loginBusy, prefs, user, loginError, cc, ph, code, uname)
    }
}

// Runs the phone code check and sign-in on scope; completePhoneLogin reports through the holders.
fun submitPhoneLogin(
    scope: CoroutineScope,
    api: XtreamApi,
    loginBusy: MutableState<String?>,
    prefs: PrefsStore,
    user: MutableState<UserProfile?>,
    loginError: MutableState<String?>,
    cc: String,
    ph: String,
    code: String,
    uname: String,
) {
    scope.launch { completePhoneLogin(api, cc, ph, code, uname, loginBusy, prefs, user, loginError) }
}

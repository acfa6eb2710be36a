/*
 * Verifies the phone code and signs the user in. On success it stores a non-blank token, resets
 * the notification bootstrap flag and fills in the profile, fetching it if the response has none.
 * It then publishes the profile to user and clears busy. On failure it clears busy and sets the
 * login error.
 */
package com.galveza.app

import androidx.compose.runtime.MutableState
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi

suspend fun completePhoneLogin(
    api: XtreamApi,
    cc: String,
    ph: String,
    code: String,
    uname: String,
    loginBusy: MutableState<String?>,
    prefs: PrefsStore,
    user: MutableState<UserProfile?>,
    loginError: MutableState<String?>,
) {
    loginBusy.value = "Verificando código..."
    val result = api.verifyPhoneCode(cc, ph, code, uname)
    if (result.isSuccess) {
        val pair = result.getOrThrow()
        val token = pair.first
        var profile = pair.second
        // A null or blank token skips setToken, so any token stored earlier stays in place.
        if (!token.isNullOrBlank()) {
            prefs.setToken(token)
        }
        prefs.setNotifBootstrapped(false)
        // The verify response may omit the profile; fetch it separately then
        if (profile == null) {
            profile = api.getMe()
        }
        user.value = profile
        loginBusy.value = null
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        loginBusy.value = null
        loginError.value = e.message
    }
}

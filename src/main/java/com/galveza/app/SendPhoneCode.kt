/*
 * Requests a verification code for cc and ph and shows a busy message during the call. On success
 * busy is cleared and the result pair goes to onSent. On failure the exception message becomes the
 * login error.
 */
package com.galveza.app

import androidx.compose.runtime.MutableState
import com.galveza.app.data.XtreamApi

suspend fun sendPhoneCode(
    api: XtreamApi,
    cc: String,
    ph: String,
    loginBusy: MutableState<String?>,
    onSent: (Boolean, String) -> Unit,
    loginError: MutableState<String?>,
) {
    loginBusy.value = "Enviando código..."
    val requestPhoneCode = api.requestPhoneCode(cc, ph)
    if (requestPhoneCode.isSuccess) {
        val pair = requestPhoneCode.getOrThrow()
        loginBusy.value = null
        onSent(pair.first, pair.second)
    }
    val e = requestPhoneCode.exceptionOrNull()
    if (e != null) {
        loginBusy.value = null
        loginError.value = e.message
    }
}

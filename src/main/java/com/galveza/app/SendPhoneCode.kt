/*
 * Requests a verification code for cc and ph and shows a busy message during the call. On success
 * busy is cleared and the result pair goes to onSent. On failure the exception message becomes the
 * login error. The second form, used from the settings to link a phone, reports the outcome in a
 * snackbar instead.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.XtreamApi

suspend fun sendPhoneCode(
    api: XtreamApi,
    cc: String,
    ph: String,
    loginBusy: MutableState<String?>,
    onSent: (Boolean, String?) -> Unit,
    loginError: MutableState<String?>,
) {
    loginBusy.value = "Enviando código..."
    val result = api.requestPhoneCode(cc, ph)
    if (result.isSuccess) {
        val pair = result.getOrThrow()
        loginBusy.value = null
        onSent(pair.first, pair.second)
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        loginBusy.value = null
        loginError.value = e.message
    }
}

// Solicita un código de verificación y avisa del resultado con un snackbar.
suspend fun sendPhoneCode(
    api: XtreamApi,
    cc: String,
    ph: String,
    onSent: (String) -> Unit,
    snackbarHostState: SnackbarHostState
) {
    val result = api.requestPhoneCode(cc, ph)
    // The first component of the success value is discarded; the second (the code the server
    // returns in development, if any) goes to onSent, empty when absent.
    result.onSuccess { (_, devCode) ->
        onSent(devCode.orEmpty())
        snackbarHostState.showSnackbar("Código enviado a $cc $ph")
    }
    result.onFailure { e ->
        snackbarHostState.showSnackbar(e.message ?: "Error enviando código")
    }
}

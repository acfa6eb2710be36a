/*
 * Submits a phone verification code; on success reloads the current user into userState, calls
 * onDone and confirms in a snackbar.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi

suspend fun verifyPhoneCode(
    api: XtreamApi,
    cc: String,
    ph: String,
    code: String,
    onDone: () -> Unit,
    snackbarHostState: SnackbarHostState,
    userState: MutableState<UserProfile?>
) {
    val result = api.verifyPhoneCode(cc, ph, code)
    result.onSuccess {
        api.getMe()?.let { userState.value = it }
        onDone()
        snackbarHostState.showSnackbar("✅ Teléfono vinculado correctamente")
    }
    // On failure only the snackbar shows; onDone is not called and userState keeps its value.
    result.onFailure { e ->
        snackbarHostState.showSnackbar(e.message ?: "Código incorrecto")
    }
}

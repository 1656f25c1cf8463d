/*
 * Sealed login UI states: idle, loading, error with a message, or success carrying optional
 * invite-binding status and message.
 */
package com.vellanex.damishoppingassistant.ui.login

/** Login page interaction state. */
sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(
        val inviteBindStatus: String? = null,
        val inviteBindMessage: String? = null,
    ) : LoginState()
    data class Error(val message: String) : LoginState()
}

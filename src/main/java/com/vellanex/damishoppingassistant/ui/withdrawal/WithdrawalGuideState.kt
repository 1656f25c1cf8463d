/*
 * Models a withdrawal request's lifecycle: idle, in progress, or finished with a success or error
 * message.
 */
package com.vellanex.damishoppingassistant.ui.withdrawal

sealed class WithdrawalGuideState {
    object Idle : WithdrawalGuideState()

    object Loading : WithdrawalGuideState()

    data class Success(val message: String) : WithdrawalGuideState()

    data class Error(val message: String) : WithdrawalGuideState()
}

/*
 * Withdrawal is always in one of four states; Success and Error each carry a message string.
 */
package com.vellanex.damishoppingassistant.ui.commission

// 提现状态
sealed class WithdrawalState {
    object Idle : WithdrawalState()
    object Loading : WithdrawalState()
    data class Success(val message: String) : WithdrawalState()
    data class Error(val message: String) : WithdrawalState()
}

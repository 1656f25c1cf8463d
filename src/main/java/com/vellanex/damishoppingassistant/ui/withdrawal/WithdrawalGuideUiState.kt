/*
 * Immutable snapshot of the withdrawal screen: balance in yuan, wallet loading and error, and
 * request state.
 */
package com.vellanex.damishoppingassistant.ui.withdrawal

data class WithdrawalGuideUiState(
    val withdrawableAmount: Double = 0.0,
    val isLoadingWallet: Boolean = false,
    val loadError: String? = null,
    val withdrawalState: WithdrawalGuideState = WithdrawalGuideState.Idle,
)

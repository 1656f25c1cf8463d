/*
 * Immutable screen state whose defaults are no data, ALL filter, Idle withdrawal, NotFollowed, not
 * loading and no error; change it by copy.
 */
package com.vellanex.damishoppingassistant.ui.commission

data class CommissionUiState(
    val commissionData: CommissionData? = null,
    val selectedFilter: FlowTypeFilter = FlowTypeFilter.ALL,
    val withdrawalState: WithdrawalState = WithdrawalState.Idle,
    val weChatFollowState: WeChatFollowState = WeChatFollowState.NotFollowed,
    val isLoading: Boolean = false,
    val loadError: String? = null
)

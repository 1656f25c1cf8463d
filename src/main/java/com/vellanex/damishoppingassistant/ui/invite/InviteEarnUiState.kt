/*
 * Holds one immutable snapshot of the invite screen: earnings summary, invited friends in their
 * current order, share details, the chosen sort, and loading and error flags.
 */
package com.vellanex.damishoppingassistant.ui.invite

import com.vellanex.damishoppingassistant.network.InviteService

data class InviteEarnUiState(
    val dashboardData: InviteDashboardData? = null,
    val invitedFriends: List<InvitedFriend> = emptyList(),
    val inviteCode: String = "",
    val downloadUrl: String = "",
    val inviteShareText: String = "",
    val listSort: InviteService.ListSort = InviteService.ListSort.BIND_TIME_DESC,
    val isLoading: Boolean = true,
    val loadError: String? = null
)

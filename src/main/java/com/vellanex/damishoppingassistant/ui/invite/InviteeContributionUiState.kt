/*
 * Immutable screen state for one invitee's contribution list; its defaults describe a first load
 * in progress, with no items, no pages loaded and no error.
 */
package com.vellanex.damishoppingassistant.ui.invite

/**
 * Only inviteeUserId must be given, because every other field has a default.
 */
data class InviteeContributionUiState(
    val inviteeUserId: String,
    val nickname: String = "",
    val boundAtSec: Long = 0L,
    val totalContributedFen: Long = 0L,
    val items: List<ContributionTimelineItemUi> = emptyList(),
    val totalRowsServer: Long = 0L,
    val pageLoaded: Int = 0,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val loadError: String? = null,
    val hasMore: Boolean = false,
)

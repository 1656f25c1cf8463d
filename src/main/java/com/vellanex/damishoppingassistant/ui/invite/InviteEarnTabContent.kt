/*
 * Picks one of two lazy lists by page: a promotion card plus share block, or a sort header
 * followed by invited-friend rows. Each list keeps its own caller-owned LazyListState, so
 * switching pages preserves both scroll positions.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

@Composable
internal fun InviteEarnTabContent(
    page: Int,
    promoListState: LazyListState,
    recordsListState: LazyListState,
    uiState: State<InviteEarnUiState>,
    viewModel: InviteEarnViewModel,
    context: Context,
    navController: NavController,
    data: InviteDashboardData,
) {
    // Only 0 shows the promotion page; any other value shows the records list.
    if (page == 0) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = promoListState,
        ) {
            // The item builders return functions, which are applied to the item scope here.
            item { InvitePromotionCardItem(data)(this) }
            item { InviteShareItem(viewModel, context, uiState)(this) }
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = recordsListState,
        ) {
            item { InviteSortHeaderItem(viewModel, uiState)(this) }
            // The sort header stays visible even when there are no records.
            if (uiState.value.invitedFriends.isEmpty()) {
                item {
                    InviteEmptyRecords()
                }
            } else {
                // The list is read once so that the count, keys, content types and rows all use
                // the same list.
                val invitedFriends = uiState.value.invitedFriends
                items(
                    count = invitedFriends.size,
                    key = ItemKeyLambda({ (it as InvitedFriend).id }, invitedFriends),
                    contentType = ItemContentTypeLambda(NullContentType, invitedFriends),
                    itemContent = { InvitedFriendItemContent(invitedFriends, navController)(this, it) },
                )
            }
        }
    }
}

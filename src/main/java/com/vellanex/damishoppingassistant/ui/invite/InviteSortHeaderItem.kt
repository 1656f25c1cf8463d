/*
 * Shows the invitation list header with the current sort from UI state, and forwards the user's
 * choice to the view model.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("FunctionName")
internal class InviteSortHeaderItem(
    private val viewModel: InviteEarnViewModel,
    private val uiState: State<InviteEarnUiState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The shown sort changes only after the view model updates uiState in response to setSort.
        InvitationListHeader(
            sort = uiState.value.listSort,
            onSetSort = { viewModel.setSort(it) }
        )
    }
}

/*
 * Builds the share card for a lazy list from the current invite code and share text in the UI
 * state.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("FunctionName")
internal class InviteShareItem(
    private val viewModel: InviteEarnViewModel,
    private val context: Context,
    private val uiState: State<InviteEarnUiState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading uiState.value during composition subscribes this item to changes, so a new code
        // or text recomposes the card. On copy, the Boolean from copyInviteShareText picks between
        // the success toast and the nothing-to-copy toast.
        InviteShareActionCard(
            inviteCode = uiState.value.inviteCode,
            inviteShareText = uiState.value.inviteShareText,
            onCopy = {
                val ok = viewModel.copyInviteShareText()
                Toast.makeText(context, if (ok) "已复制邀请口令，快去发给好友吧" else "暂无可复制内容", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

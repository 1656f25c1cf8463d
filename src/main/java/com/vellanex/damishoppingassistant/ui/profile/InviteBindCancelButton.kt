/*
 * Cancel action for the invite-bind dialog: clicking sets the shared dialog flag to false, which
 * closes it.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun InviteBindCancelButton(
    showInviteBindDialog: MutableState<Boolean>,
    uiState: State<ProfileUiState>
) {
    // Stays disabled while a bind request is loading.
    TextButton(
        onClick = { showInviteBindDialog.value = false },
        enabled = !uiState.value.inviteBindLoading
    ) { Text("取消") }
}

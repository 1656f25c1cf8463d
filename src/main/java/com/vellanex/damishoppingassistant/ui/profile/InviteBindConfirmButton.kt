/*
 * Confirm action for the invite-bind dialog, passing the typed code to viewModel.submitInviteCode.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun InviteBindConfirmButton(
    viewModel: ProfileViewModel,
    inviteCodeInput: MutableState<String>,
    uiState: State<ProfileUiState>
) {
    // Enabled only when no bind is loading and the input is not blank, which blocks blank or
    // repeated submits.
    TextButton(
        onClick = { viewModel.submitInviteCode(inviteCodeInput.value) },
        enabled = !uiState.value.inviteBindLoading && inviteCodeInput.value.isNotBlank()
    ) {
        InviteBindConfirmButtonContent(uiState)
    }
}

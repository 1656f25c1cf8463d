/*
 * Fills the confirm button's row with a small progress spinner while inviteBindLoading is true,
 * and otherwise with the confirm label.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.InviteBindConfirmButtonContent(uiState: State<ProfileUiState>) {
    if (uiState.value.inviteBindLoading) {
        // Sized 20dp with a 2dp stroke to fit inside the text button.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Text("确定")
    }
}

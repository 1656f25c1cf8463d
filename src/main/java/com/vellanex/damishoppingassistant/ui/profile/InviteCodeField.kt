/*
 * Renders the invite-code entry as a grey hint line, a 12dp gap and a full-width single-line text
 * field. Edits go straight into the caller-owned MutableState, and ProfileUiState is read only to
 * disable the field while inviteBindLoading is true. Nothing here submits or binds the code.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 邀请码输入：绑定好友关系，绑定后不可再修改。
 */
@Composable
internal fun InviteCodeField(
    inviteCodeInput: MutableState<String>,
    uiState: State<ProfileUiState>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "请输入好友分享的邀请码，绑定后不可更改。",
            color = Color(0xFF666666),
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Each edit is trimmed before it is stored, so a pasted " AB12 " becomes "AB12". A space
        // typed at either end is dropped at once. The semantics label names the field for
        // accessibility services, because the placeholder disappears once text is entered.
        OutlinedTextField(
            value = inviteCodeInput.value,
            onValueChange = { inviteCodeInput.value = it.trim() },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "邀请码" },
            singleLine = true,
            placeholder = { Text("请输入邀请码") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
            enabled = !uiState.value.inviteBindLoading
        )
    }
}

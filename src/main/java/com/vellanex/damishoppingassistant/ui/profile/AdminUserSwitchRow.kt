/*
 * Draws one row of the user list: nickname and user ID on the left, and on the right either a
 * switch button or, while isSwitching is true, a small spinner in its place. The row holds no
 * state. The caller decides which row is switching and what onSwitchUser does.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.network.AdminService

/** 用户列表（测试）中的一行：昵称、用户 ID 与切换按钮 */
@Composable
internal fun AdminUserSwitchRow(
    user: AdminService.AdminUserRow,
    isSwitching: Boolean,
    onSwitchUser: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the spare width, which keeps the button or spinner
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = user.nickname,
                color = Color(0xFF333333),
                fontSize = 15.sp
            )
            Text(
                text = "ID: ${user.userId}",
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
        }
        // The button is replaced rather than disabled, so no tap can reach onSwitchUser while this
        // row is switching.
        if (isSwitching) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color(0xFFF5A623),
                strokeWidth = 2.dp
            )
        } else {
            TextButton(onClick = onSwitchUser) {
                Text("切换", color = Color(0xFFF5A623))
            }
        }
    }
}

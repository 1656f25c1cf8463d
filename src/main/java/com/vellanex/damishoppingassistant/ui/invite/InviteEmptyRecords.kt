/*
 * Draws a centred grey placeholder line, padded 32dp on every side across the full width, saying
 * there are no invitation records yet and prompting the user to invite friends.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun InviteEmptyRecords() {
    Text(
        text = "暂无邀请记录，快去邀请好友吧",
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center,
        color = Color(0xFF999999),
        fontSize = 13.sp,
    )
}

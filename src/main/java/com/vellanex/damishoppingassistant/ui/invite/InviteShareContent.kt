/*
 * Shows the invite code and an optional share-text preview in a column capped at 260dp, which
 * scrolls with the caller's ScrollState. The code sits beside its label in one row, followed by a
 * fixed note and then the preview.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.ui.theme.appOrange

@Composable
internal fun InviteShareContent(
    previewScroll: ScrollState,
    inviteCode: String,
    inviteShareText: String,
) {
    // Content taller than 260dp scrolls inside the column; shorter content just takes its own
    // height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp)
            .verticalScroll(previewScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trailing space in the label separates it from the code.
            Text(
                text = "专属邀请码 ",
                fontSize = 14.sp,
                color = Color(0xFF666666),
            )
            Text(
                text = inviteCode,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = appOrange,
                letterSpacing = 2.sp,
            )
        }
        // Fixed note: the download link is generic and carries no code, and binding uses only the
        // code in the share phrase, so the code line must not be edited.
        Text(
            text = "下载链接为通用地址、不含邀请码；绑定仅认口令中的邀请码。请勿删改邀请码行以便好友识别。",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 12.sp,
            color = Color(0xFF999999),
        )
        // Empty or whitespace-only text drops the preview and its 12dp top gap.
        if (inviteShareText.isNotBlank()) {
            Text(
                text = inviteShareText,
                modifier = Modifier.padding(top = 12.dp),
                fontSize = 12.sp,
                color = Color(0xFF444444),
                lineHeight = 18.sp,
            )
        }
    }
}

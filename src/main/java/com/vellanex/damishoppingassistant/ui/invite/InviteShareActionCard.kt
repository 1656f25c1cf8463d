/*
 * Shows the invite share card: a preview built by InviteShareContent from the invite code and
 * share text, followed by a full-width copy button. The card does no copying itself; the button
 * only calls onCopy, so the clipboard work and any confirmation belong to the caller.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.ui.theme.appOrange

@Composable
internal fun InviteShareActionCard(
    inviteCode: String,
    inviteShareText: String,
    onCopy: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // rememberScrollState is called at this call site, so the preview's scroll position
            // survives recomposition of this card but is lost when the card leaves composition.
            InviteShareContent(
                previewScroll = rememberScrollState(),
                inviteCode = inviteCode,
                inviteShareText = inviteShareText,
            )
            // Top padding separates the button from the preview, and the label colour is set
            // explicitly so it stays white on the accent background.
            Button(
                onClick = onCopy,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = appOrange),
            ) {
                Text("复制邀请口令", fontSize = 15.sp, color = Color.White)
            }
        }
    }
}

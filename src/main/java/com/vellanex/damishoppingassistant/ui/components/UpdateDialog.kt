/*
 * Draws two app-update prompts: a forced one that cannot be closed and a suggested one that can be
 * put off. Both share the same body: the message, optional release notes and, during a download, a
 * progress bar with a percent. Both also share the same action button, whose label and enabled
 * state follow the download flags. The dialogs hold no state; the caller drives visibility,
 * progress and flags, and decides what a tap on the update button does.
 */
package com.vellanex.damishoppingassistant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.vellanex.damishoppingassistant.ui.theme.appOrange

/** 强制更新弹窗：不可关闭 */
@Composable
fun ForceUpdateDialog(
    isVisible: Boolean,
    versionName: String,
    updateMessage: String,
    releaseNotes: String?,
    isDownloading: Boolean = false,
    isDownloaded: Boolean = false,
    downloadProgress: Float = 0f,
    onUpdateClick: () -> Unit
) {
    // An empty dismiss handler and disabled back and outside-tap dismissal leave the update button
    // as the only action; there is no dismiss button.
    if (!isVisible) return
    AlertDialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text(text = versionName, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = { UpdateDialogContent(updateMessage, releaseNotes, isDownloading, downloadProgress) },
        confirmButton = { UpdateButton(isDownloading, isDownloaded, onUpdateClick) }
    )
}

/** 建议更新弹窗：可稍后再说 */
@Composable
fun SuggestedUpdateDialog(
    isVisible: Boolean,
    versionName: String,
    updateMessage: String,
    releaseNotes: String?,
    isDownloading: Boolean = false,
    isDownloaded: Boolean = false,
    downloadProgress: Float = 0f,
    onUpdateClick: () -> Unit,
    onLaterClick: () -> Unit
) {
    if (!isVisible) return
    // Back or an outside tap counts as "later" only while no download is running. During a
    // download they are ignored, so the progress stays on screen.
    AlertDialog(
        onDismissRequest = { if (!isDownloading) onLaterClick() },
        title = { Text(text = versionName, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = { UpdateDialogContent(updateMessage, releaseNotes, isDownloading, downloadProgress) },
        confirmButton = { UpdateButton(isDownloading, isDownloaded, onUpdateClick) },
        dismissButton = {
            if (!isDownloading) {
                // The later button is hidden during a download, matching the dismiss rule above.
                TextButton(onClick = onLaterClick, content = ComposableSingletonsUpdateDialog.laterButtonContent)
            }
        }
    )
}

@Composable
private fun UpdateDialogContent(
    updateMessage: String,
    releaseNotes: String?,
    isDownloading: Boolean,
    downloadProgress: Float
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = updateMessage, fontSize = 14.sp, color = Color(0xFF333333))
        // isNullOrBlank lets releaseNotes be used as a non-null String below. Null, empty or
        // whitespace-only notes drop the heading and the notes together.
        if (!releaseNotes.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "更新内容", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(4.dp))
            // The notes sit in their own scrolling column, so long notes can be scrolled within
            // the dialog body.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(text = releaseNotes, fontSize = 13.sp, color = Color(0xFF666666), lineHeight = 20.sp)
            }
        }
        if (isDownloading) {
            Spacer(modifier = Modifier.height(16.dp))
            // Progress is clamped to 0..1 for both the bar and the label, so a value such as 1.2
            // shows a full bar and 100%.
            LinearProgressIndicator(
                progress = { downloadProgress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = appOrange
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The percent is truncated, not rounded: 0.456 becomes 45.6 and prints "下载中 45%".
            Text(
                text = "下载中 ${(downloadProgress.coerceIn(0f, 1f) * 100).toInt()}%",
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }
    }
}

@Composable
private fun UpdateButton(
    isDownloading: Boolean,
    isDownloaded: Boolean,
    onUpdateClick: () -> Unit
) {
    // The button is disabled while downloading, so taps cannot reach onUpdateClick. Once
    // isDownloaded is true the label switches to install, but the same callback fires, so the
    // caller must tell the two cases apart.
    Button(
        onClick = onUpdateClick,
        enabled = !isDownloading,
        colors = ButtonDefaults.buttonColors(containerColor = appOrange)
    ) {
        Text(text = if (isDownloaded) "立即安装" else "立即更新")
    }
}

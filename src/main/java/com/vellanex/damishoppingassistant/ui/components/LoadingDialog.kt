/*
 * Shows a blocking progress dialog with a spinner, a main message and a smaller description
 * beneath it. Back press and outside taps are turned off and the dismiss request does nothing, so
 * only the caller switching visible to false removes the dialog.
 */
package com.vellanex.damishoppingassistant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vellanex.damishoppingassistant.ui.theme.appOrange

/** 加载中弹窗：不可手动关闭 */
@Composable
fun LoadingDialog(visible: Boolean, message: String, description: String) {
    // When hidden, the Dialog is not composed at all, so its window leaves composition rather than
    // staying open empty.
    if (!visible) return
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = appOrange)
            Text(message, modifier = Modifier.padding(top = 16.dp), fontSize = 16.sp, color = Color(0xFF333333))
            Text(description, modifier = Modifier.padding(top = 4.dp), fontSize = 12.sp, color = Color(0xFF999999))
        }
    }
}

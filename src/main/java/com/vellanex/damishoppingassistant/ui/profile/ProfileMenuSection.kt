/*
 * Profile menu listing the privacy policy and user agreement entries. Clicking either one starts
 * WebViewActivity with a url extra taken from AppConfig and a title extra that matches the item
 * label, and a light inset divider separates the two entries.
 */
package com.vellanex.damishoppingassistant.ui.profile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellanex.damishoppingassistant.config.AppConfig
import com.vellanex.damishoppingassistant.ui.webview.WebViewActivity

@Composable
internal fun ColumnScope.ProfileMenuSection(context: Context) {
    // The inner Column stacks the items from the top, left-aligned, inside the caller's
    // ColumnScope.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ProfileMenuItem("隐私政策") {
            context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                putExtra("url", AppConfig.PRIVACY_URL); putExtra("title", "隐私政策")
            })
        }
        // The divider is inset 16dp on each side, so it does not run to the column edges.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFF0F0F0))
        ProfileMenuItem("用户协议") {
            context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                putExtra("url", AppConfig.TERMS_URL); putExtra("title", "用户协议")
            })
        }
    }
}

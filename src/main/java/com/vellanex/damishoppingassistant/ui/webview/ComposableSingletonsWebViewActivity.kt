/*
 * Holds one shared composable lambda that draws the filled back-arrow icon with a fixed content
 * description, so every caller reuses the same instance.
 */
package com.vellanex.damishoppingassistant.ui.webview

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon

internal object ComposableSingletonsWebViewActivity {
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回"
        )
    }
}

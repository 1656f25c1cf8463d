/*
 * Reads a page address and a title from the launch intent and shows them in WebViewScreen,
 * finishing the activity when the screen's back action fires.
 */
package com.vellanex.damishoppingassistant.ui.webview

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class WebViewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so WebViewScreen always receives non-null
        // values.
        val url = intent.getStringExtra("url") ?: ""
        val title = intent.getStringExtra("title") ?: ""

        setContent {
            WebViewScreen(
                url = url,
                title = title,
                onBack = { finish() },
            )
        }
    }
}

/*
 * Shows a web page in a platform WebView, under a top bar with the given title and a back button
 * that calls onBack. The view is created once by AndroidView's factory.
 */
package com.vellanex.damishoppingassistant.ui.webview

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** 网页页面：标题栏与返回，内容为加载 url 的 WebView */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewScreen(url: String, title: String, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsWebViewActivity.backIcon) },
            )
        },
    ) { padding ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(padding),
            factory = { context ->
                WebView(context).apply {
                    // Setting a plain WebViewClient keeps link navigation inside this WebView
                    // instead of handing it to an external browser.
                    webViewClient = WebViewClient()
                    // The URL is loaded only in the factory, which runs once per view. A later
                    // change to url does not reload the page, since there is no update block.
                    loadUrl(url)
                }
            },
        )
    }
}

/*
 * Cleans up the clipboard watcher when the Compose effect is disposed. It removes the lifecycle
 * observer and clears everything queued on the clipboard handler.
 */
package com.vellanex.damishoppingassistant.ui.linkconversion

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 剪贴板监听器资源清理辅助类
class ClipboardDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val clipboardHandler: Handler
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Passing null clears every pending callback and message on this handler, not only those
        // posted by one runnable.
        clipboardHandler.removeCallbacksAndMessages(null)
    }
}

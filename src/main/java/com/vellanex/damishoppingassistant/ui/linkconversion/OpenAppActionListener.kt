/*
 * Handles the status codes passed to the OpenAppAction callback for a short link. Status 4 opens
 * the link in a browser at once, and 1 and 3 are ignored. Every other status shows a toast and
 * then falls back to the browser.
 */
package com.vellanex.damishoppingassistant.ui.linkconversion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.kepler.jd.Listener.OpenAppAction
import timber.log.Timber

class OpenAppActionListener(
    private val shortUrl: String,
    private val context: Context
) : OpenAppAction {
    
    override fun onStatus(status: Int) {
        Timber.d("OpenAppAction status: $status")
        when (status) {
            4 -> {
                // 直接打开网页
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl))
                    // NEW_TASK is needed because the given context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // If the URI cannot be handled, only a toast is shown.
                    Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
                }
            }
            1, 3 -> {
                // 无需处理
            }
            else -> {
                // 其他状态，使用浏览器作为备选
                Toast.makeText(context, "呼起京东失败，将使用浏览器打开", Toast.LENGTH_SHORT).show()
                // Here the user has already seen the fallback toast, so a failure is ignored
                // without another message.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // 忽略错误
                }
            }
        }
    }
}

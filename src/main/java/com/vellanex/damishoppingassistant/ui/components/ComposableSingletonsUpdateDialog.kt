/*
 * Keeps composable lambdas as properties of one object, so each lambda is created once and every
 * caller gets the same instance. laterButtonContent takes a RowScope receiver, so it can fill a
 * row-shaped content slot, and it draws a single label in the labelLarge style. The two sample
 * lambdas render each update dialog with isVisible set to true, fixed text, trimmed release notes
 * and click handlers that do nothing.
 */
package com.vellanex.damishoppingassistant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 更新弹窗中复用的可组合 lambda
object ComposableSingletonsUpdateDialog {
  internal val laterButtonContent: @Composable (RowScope.() -> Unit) = { LaterButtonText() }

  internal val forceUpdateDialogSample: @Composable (() -> Unit) = { ForceUpdateDialogSample() }

  internal val suggestedUpdateDialogSample: @Composable (() -> Unit) = { SuggestedUpdateDialogSample() }

  @Composable
  private fun LaterButtonText() {
    Text(
      text = "\u7a0d\u540e",
      style = MaterialTheme.typography.labelLarge,
    )
  }

  @Composable
  private fun ForceUpdateDialogSample() {
    // Unlike the suggested sample below, this call passes no onLaterClick.
    ForceUpdateDialog(
      isVisible = true,
      versionName = "发现新版本 (v2.0.0)",
      updateMessage = "当前版本已停止支持，请立即更新以继续使用",
      releaseNotes = """
        • 修复了重大安全漏洞
        • 新增用户隐私保护功能
        • 优化了应用性能
      """.trimIndent(),
      onUpdateClick = {},
    )
  }

  @Composable
  private fun SuggestedUpdateDialogSample() {
    SuggestedUpdateDialog(
      isVisible = true,
      versionName = "发现新版本 (v1.5.0)",
      updateMessage = "有新版本可用，是否立即更新？",
      releaseNotes = """
        • 全新UI设计
        • 修复已知问题
        • 提升用户体验
      """.trimIndent(),
      onUpdateClick = {},
      onLaterClick = {},
    )
  }
}

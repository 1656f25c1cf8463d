/*
 * Renders an update-check menu row whose tap asks the supplied VersionCheckManager to check,
 * passing true.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.vellanex.damishoppingassistant.update.VersionCheckManager

/**
 * 检查更新菜单项：由调用方传入 VersionCheckManager
 */
internal class ProfileVersionCheckItem(
    private val versionCheckManager: VersionCheckManager?
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ProfileMenuItem(
            title = "检查更新"
        ) {
            // With a null manager the safe call skips checkVersion, so the tap does nothing.
            versionCheckManager?.checkVersion(true)
        }
    }
}

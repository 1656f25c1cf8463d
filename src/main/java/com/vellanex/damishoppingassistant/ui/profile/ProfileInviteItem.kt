/*
 * Wraps one invite menu row as a ColumnScope invoke, so a caller's Column renders it and clicks
 * reach the stored callback.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * 邀请赚钱菜单项：点击后触发 onNavigateToInvite
 */
internal class ProfileInviteItem(
    private val onNavigateToInvite: () -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ProfileMenuItem(
            title = "邀请赚钱"
        ) {
            onNavigateToInvite()
        }
    }
}

/*
 * Wraps a back button in an invokable object that holds a NavController, so a screen's top bar can
 * call it as a composable.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * Back button for the invite screen.
 */
@Suppress("FunctionName")
internal class InviteEarnNavigationIcon(
    private val navController: NavController
) {

    @Composable
    operator fun invoke() {
        // navigateUp moves to the parent destination. The button keeps no state of its own.
        IconButton(onClick = { navController.navigateUp() }) {
            // The content description gives screen readers a label for this icon-only button.
            Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}

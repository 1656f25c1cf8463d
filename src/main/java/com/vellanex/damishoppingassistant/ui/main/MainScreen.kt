/*
 * Hosts the three main tabs under a bottom navigation bar and shows one tab's screen at a time.
 * The selected index is kept with rememberSaveable, so it survives configuration changes and state
 * restoration. Each bar item writes its own index, and the body chooses the screen with a when on
 * that index. The navigation controller and the optional version-check manager are passed on to
 * the tabs that use them.
 */
package com.vellanex.damishoppingassistant.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.vellanex.damishoppingassistant.ui.commission.CommissionScreen
import com.vellanex.damishoppingassistant.ui.linkconversion.LinkConversionScreen
import com.vellanex.damishoppingassistant.ui.profile.ProfileScreen
import com.vellanex.damishoppingassistant.update.VersionCheckManager

/** 主页：底部三个标签页（转链、佣金、我的） */
@Composable
fun MainScreen(
    navController: NavHostController,
    versionCheckManager: VersionCheckManager?
) {
    // Starts at 0, the link tab. Only 0, 1 and 2 are ever written, by the three bar items.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Icons have no content description because each item's label already gives its
                // name.
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = { Icon(Icons.Default.Search, contentDescription = null) },
                    label = { Text("转链") }
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) },
                    label = { Text("佣金") }
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = { Icon(Icons.Default.Person, contentDescription = null) },
                    label = { Text("我的") }
                )
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Any value other than 0 or 1 falls to the profile tab, so the else branch covers
            // index 2. Switching tabs removes the previous screen from composition and drops its
            // remembered state, while viewModel() instances stay with their store owner.
            when (selectedTab) {
                // Called with no arguments, so it uses its default viewModel() instance.
                0 -> LinkConversionScreen()
                1 -> CommissionScreen(navController)
                else -> ProfileScreen(navController, versionCheckManager)
            }
        }
    }
}

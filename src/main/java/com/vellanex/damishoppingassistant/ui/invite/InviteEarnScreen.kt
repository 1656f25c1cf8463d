/*
 * Builds the invite-earnings screen: a top bar with back navigation and a rules button, a two-tab
 * row, the tab content, and a rules dialog. UI state flows from the view model through
 * collectAsState. The screen keeps only local UI state: the selected tab, the dialog flag and one
 * list scroll state per tab. It passes these, the state holder and the view model to
 * InviteEarnTabContent, which draws the chosen tab. The view model is created through
 * AppViewModelFactory with the application context.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.vellanex.damishoppingassistant.ui.components.MessageToast
import com.vellanex.damishoppingassistant.ui.login.AppViewModelFactory
import com.vellanex.damishoppingassistant.ui.theme.appOrange

/** 邀请赚钱 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteEarnScreen(
    navController: NavController,
    viewModel: InviteEarnViewModel = viewModel(
        factory = AppViewModelFactory(LocalContext.current.applicationContext as Application)
    ),
) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    // With plain remember, an open rules dialog is closed again after a configuration change.
    val showRulesDialog = remember { mutableStateOf(false) }
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration; 0 is the promotion tab and 1 is the records tab.
    val page = rememberSaveable { mutableIntStateOf(0) }
    // Both list states live at screen level, so each tab keeps its own scroll position while the
    // user switches between tabs.
    val promoListState = rememberLazyListState()
    val recordsListState = rememberLazyListState()

    // Each error is shown once, then cleared in the view model.
    MessageToast(uiState.value.loadError) { viewModel.consumeLoadError() }

    // InviteEarnRulesButton receives the same flag that the AlertDialog at the bottom of this
    // function reads.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("邀请赚钱") },
                navigationIcon = { InviteEarnNavigationIcon(navController)() },
                actions = { InviteEarnRulesButton(showRulesDialog)(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF5F6F8)),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F6F8))
                .padding(padding),
        ) {
            // The tab index is the position in the title list, so reordering the titles changes
            // which content each index shows.
            TabRow(selectedTabIndex = page.intValue, containerColor = Color.White, contentColor = appOrange) {
                listOf("推广", "邀请记录").forEachIndexed { index, title ->
                    Tab(
                        selected = page.intValue == index,
                        onClick = { page.intValue = index },
                        text = { Text(title, fontSize = 14.sp) },
                    )
                }
            }
            val data = uiState.value.dashboardData
            // The spinner shows only while loading with no data yet. Once any data exists, later
            // loads keep the current content on screen.
            if (uiState.value.isLoading && data == null) {
                Box(modifier = Modifier.fillMaxSize()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = appOrange)
                }
            } else {
                // Without data, e.g. after a failed load, the dashboard shows zeros.
                InviteEarnTabContent(
                    page = page.intValue,
                    promoListState = promoListState,
                    recordsListState = recordsListState,
                    uiState = uiState,
                    viewModel = viewModel,
                    context = context,
                    navController = navController,
                    data = data ?: InviteDashboardData(0.0, 0, 0.0),
                )
            }
        }
    }

    // The confirm button, back and an outside tap all close the dialog by clearing the same flag.
    if (showRulesDialog.value) {
        AlertDialog(
            onDismissRequest = { showRulesDialog.value = false },
            title = { Text("邀请规则") },
            text = {
                Text(
                    "1. 好友通过你的邀请码注册并绑定后，即成为你邀请的好友。\n" +
                        "2. 好友下单并结算后，你可获得相应的邀请奖励。\n" +
                        "3. 本月预估为未结算金额，以最终结算为准。",
                    fontSize = 14.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = { showRulesDialog.value = false }) { Text("知道了") }
            },
        )
    }
}

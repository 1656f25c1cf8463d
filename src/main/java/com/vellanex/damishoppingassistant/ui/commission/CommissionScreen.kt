/*
 * Hosts the commission page. It collects the view model's UI state, asks for a refresh on entry,
 * toasts any load error, and shows a spinner until commission data exists. Once data is present,
 * it filters the orders by the selected flow type. It then hands the data, the state, the view
 * model and the filtered list to CommissionOrdersContent, which draws the page inside a
 * full-screen box.
 */
package com.vellanex.damishoppingassistant.ui.commission

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.vellanex.damishoppingassistant.ui.components.MessageToast
import com.vellanex.damishoppingassistant.ui.login.AppViewModelFactory
import com.vellanex.damishoppingassistant.ui.theme.appOrange

/** 佣金页：收益总览、结算时间线与收益明细 */
@Composable
fun CommissionScreen(
    navController: NavController,
    viewModel: CommissionViewModel = viewModel(
        factory = AppViewModelFactory(LocalContext.current.applicationContext as Application)
    )
) {
    val uiState = viewModel.uiState.collectAsState()

    // Keyed on Unit, the refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshCommission()
    }

    MessageToast(uiState.value.loadError) { viewModel.consumeLoadError() }

    val data = uiState.value.commissionData
    // While commissionData is null, the whole screen is only a spinner; the early return skips
    // both the filtering and the content.
    if (data == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6F8)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = appOrange)
        }
        return
    }

    val filter = uiState.value.selectedFilter
    val filteredOrders = if (filter == FlowTypeFilter.ALL) {
        data.orders
    } else {
        // Matching is by constant name: a filter other than ALL keeps orders whose EarningType has
        // the same name. Renaming a constant on one side but not the other gives an empty list for
        // that filter.
        data.orders.filter { it.earningType.name == filter.name }
    }
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6F8))) {
        CommissionOrdersContent(data, navController, uiState, viewModel, filteredOrders)(this)
    }
}

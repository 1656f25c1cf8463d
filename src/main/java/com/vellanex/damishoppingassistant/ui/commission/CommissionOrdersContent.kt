/*
 * Builds the commission screen's scrolling body as one lazy list: a summary card first, then a
 * header holding the earnings filter, then one card per order. The class is a composable function
 * object that takes a BoxScope, which the body never uses. Earnings figures come from
 * commissionData, and the withdrawal-guide button navigates to the "withdrawal_guide" route. A
 * filter tap goes only to viewModel.setFilter. The listed orders are whatever filteredOrders list
 * was passed to the constructor.
 */
package com.vellanex.damishoppingassistant.ui.commission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

internal class CommissionOrdersContent(
    private val commissionData: CommissionData,
    private val navController: NavController,
    private val uiState: State<CommissionUiState>,
    private val viewModel: CommissionViewModel,
    private val filteredOrders: List<Order>
) : (@Composable (BoxScope) -> Unit) {
    @Composable
    override fun invoke(scope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                CommissionOverviewCard(
                    totalEarnings = commissionData.totalEarnings,
                    withdrawableAmount = commissionData.withdrawableAmount,
                    pendingSettleAmount = commissionData.pendingSettleAmount,
                    settlementTimeline = commissionData.settlementTimeline,
                    onWithdrawalGuideClick = { navController.navigate("withdrawal_guide") }
                )
            }
            item {
                // Reading uiState.value here, during composition, makes this header recompose
                // whenever the state's selected filter changes.
                EarningHistoryHeader(
                    selectedFilter = uiState.value.selectedFilter,
                    onFilterChange = { viewModel.setFilter(it) }
                )
            }
            // Compose requires each key to be unique within the list, so two orders with the same
            // id throw. Keying by id keeps each card's state attached to its order when the list
            // reorders.
            items(filteredOrders, key = { it.id }) { order -> OrderCard(order = order) }
        }
    }
}

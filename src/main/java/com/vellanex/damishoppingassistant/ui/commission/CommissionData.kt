/*
 * Holds commission totals, a daily settlement timeline and orders as one snapshot.
 */
package com.vellanex.damishoppingassistant.ui.commission

data class CommissionData(
    val totalEarnings: Double,
    val withdrawableAmount: Double,
    val pendingSettleAmount: Double,
    val settlementTimeline: List<SettlementTimelineItem>,
    val orders: List<Order>
)

/*
 * Invite dashboard summary figures, with money amounts held in yuan as Double.
 */
package com.vellanex.damishoppingassistant.ui.invite

data class InviteDashboardData(
    val totalEarningsYuan: Double,
    val invitedCount: Int,
    val monthlyEstimatedYuan: Double
)

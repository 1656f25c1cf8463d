package com.vellanex.damishoppingassistant.ui.commission

import java.util.Date

/**
 * earningType defaults to SHOPPING_REBATE and inviteeDisplayName to null, while estimatedSettlementTime
 * must be passed explicitly.
 */
data class Order(
    val id: String,
    val platform: String,
    val status: OrderStatus,
    val earningType: EarningType = EarningType.SHOPPING_REBATE,
    val inviteeDisplayName: String? = null,
    val productName: String,
    val userEarnings: Double,
    val commissionRate: Double,
    val orderTime: Date,
    val estimatedSettlementTime: Date?
)

package com.vellanex.damishoppingassistant.ui.commission

import java.util.Date

/**
 * earningType defaults to SHOPPING_REBATE and friendName to null, while settlementTime must be
 * passed explicitly.
 */
data class Order(
    val id: String,
    val platform: String,
    val status: OrderStatus,
    val earningType: EarningType = EarningType.SHOPPING_REBATE,
    val friendName: String? = null,
    val productTitle: String,
    val commissionAmount: Double,
    val commissionRate: Double,
    val orderTime: Date,
    val settlementTime: Date?
)

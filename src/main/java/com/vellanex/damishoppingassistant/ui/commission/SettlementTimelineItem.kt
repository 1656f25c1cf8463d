/*
 * One day's credited total, kept as an entry of the settlementTimeline list in CommissionData.
 */
package com.vellanex.damishoppingassistant.ui.commission

data class SettlementTimelineItem(
    val dateMillis: Long,       // 结算日期（毫秒时间戳）
    val amountYuan: Double,     // 入账金额（元）
    val orderCount: Int         // 当日入账笔数
)

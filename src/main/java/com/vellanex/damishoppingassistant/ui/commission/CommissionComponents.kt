/*
 * Renders the building blocks of the commission page: a summary card of earning totals, a heading
 * with earning-type filter chips, one card per earning record, and a per-day settlement list. Each
 * composable holds no state of its own. It only draws the values and calls the callbacks it is
 * given, so the chosen filter and every amount live with the caller, which recomposes these with
 * new arguments. Money is printed with "%.2f" in the default locale, so 1234.5 shows as "1234.50"
 * with no grouping separator. Dates go through SimpleDateFormat with the default locale and time
 * zone.
 */
package com.vellanex.damishoppingassistant.ui.commission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.ui.theme.appOrange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 收益总览卡片：累计收益、可提现、待结算与结算时间线 */
@Composable
internal fun CommissionOverviewCard(
    totalEarnings: Double,
    withdrawableAmount: Double,
    pendingSettleAmount: Double,
    settlementTimeline: List<SettlementTimelineItem>,
    onWithdrawalGuideClick: () -> Unit
) {
    // The card lays its content out as a column, so the padded figures block, the settlement
    // timeline and the full-width button stack top to bottom in that order.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "累计收益（元）", color = Color(0xFF666666), fontSize = 13.sp)
            // The total is shown large in the accent colour with two decimals; a total of 0.0
            // reads "0.00".
            Text(
                text = "%.2f".format(totalEarnings),
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = appOrange
            )
            // SpaceBetween pushes the withdrawable figure to the left edge and the pending figure
            // to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(text = "可提现（元）", color = Color(0xFF999999), fontSize = 12.sp)
                    Text(
                        text = "%.2f".format(withdrawableAmount),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333)
                    )
                }
                // End alignment makes the pending label and its figure line up on the right edge
                // instead of left-aligning inside a narrow column.
                Column(horizontalAlignment = Alignment.End) {
                    Text(text = "待结算（元）", color = Color(0xFF999999), fontSize = 12.sp)
                    Text(
                        text = "%.2f".format(pendingSettleAmount),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333)
                    )
                }
            }
        }
        // CommissionOverviewSettlementTimeline builds the timeline, and its returned composable is
        // invoked right here, so it sits between the figures and the button. It gets the same
        // pendingSettleAmount shown above, so both places agree.
        CommissionOverviewSettlementTimeline(settlementTimeline, pendingSettleAmount)()
        // Padding comes after fillMaxWidth, so the button keeps a 16dp margin inside the card. A
        // click is only forwarded to onWithdrawalGuideClick.
        Button(
            onClick = onWithdrawalGuideClick,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appOrange)
        ) {
            Text(text = "提现指引", color = Color.White, fontSize = 15.sp)
        }
    }
}

/** 收益明细标题与类型筛选 */
@Composable
internal fun EarningHistoryHeader(
    selectedFilter: FlowTypeFilter,
    onFilterChange: (FlowTypeFilter) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "收益明细",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333)
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Pairs each filter with its chip label, and list order is on-screen order. A chip
            // shows as selected when it equals selectedFilter. Tapping any chip, including the
            // selected one, only reports that filter to onFilterChange, so the highlight moves
            // only once the caller passes back a new selectedFilter.
            listOf(
                FlowTypeFilter.ALL to "全部",
                FlowTypeFilter.SHOPPING_REBATE to "购物返利",
                FlowTypeFilter.INVITE_REWARD to "邀请奖励"
            ).forEach { (filter, label) ->
                FilterChip(
                    selected = selectedFilter == filter,
                    onClick = { onFilterChange(filter) },
                    label = { Text(text = label, fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = appOrange,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
    }
}

/** 单条收益记录：返利订单或邀请奖励 */
@Composable
internal fun OrderCard(order: Order) {
    // The formatter is built on each composition and shared by the order-time and settlement-time
    // lines below; it gives minute precision on a 24-hour clock.
    val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    // This when is used as a value, so it must cover every OrderStatus. A new status needs its own
    // label and colour here or the file no longer compiles.
    val (statusText, statusColor) = when (order.status) {
        OrderStatus.PENDING_PAYMENT -> "待付款" to Color(0xFF999999)
        OrderStatus.PENDING_SETTLE -> "待结算" to appOrange
        OrderStatus.SETTLED -> "已结算" to Color(0xFF4CAF50)
        OrderStatus.INVALID -> "已失效" to Color(0xFFBBBBBB)
    }
    // Invite rewards are titled by the invitee: a display name X gives "好友 X", and a null name
    // falls back to the generic invite label. Every other earning type shows the product name.
    val title = if (order.earningType == EarningType.INVITE_REWARD) {
        order.inviteeDisplayName?.let { "好友 $it" } ?: "好友邀请奖励"
    } else {
        order.productName
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Top row: the platform sits on the left and the status label, in its mapped
                // colour, on the right.
                Text(text = order.platform, color = Color(0xFF666666), fontSize = 12.sp)
                Text(text = statusText, color = statusColor, fontSize = 12.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title the width left after the amount, so a long product
                // name wraps to two lines and is then cut with an ellipsis rather than pushing the
                // amount off the card.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The plus sign comes from the pattern, not from the value; 3.5 renders "+¥3.50".
                Text(
                    text = "+¥%.2f".format(order.userEarnings),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = appOrange
                )
            }
            // The rate line shows only for a positive rate, printed as given with one decimal:
            // 12.5 gives "返利比例 12.5%", where %% emits a literal percent sign. A rate of zero or
            // below leaves the line out.
            if (order.commissionRate > 0) {
                Text(
                    text = "返利比例 %.1f%%".format(order.commissionRate),
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
            Text(
                text = "下单时间 ${dateFmt.format(order.orderTime)}",
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
            // The estimated-settlement line appears only when the order has such a time; null
            // skips it and leaves no gap.
            order.estimatedSettlementTime?.let {
                Text(
                    text = "预计结算 ${dateFmt.format(it)}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/** 结算时间线：按日列出入账金额与笔数 */
@Composable
internal fun SettlementTimelineSection(
    settlementTimeline: List<SettlementTimelineItem>,
    pendingSettleAmount: Double,
    modifier: Modifier = Modifier
) {
    // A day-only formatter for the timeline rows, using the default time zone.
    val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    Column(modifier = modifier.fillMaxWidth()) {
        // Header row: the heading sits on the left and the pending total on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "结算时间线",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333)
            )
            Text(
                text = "待结算 ¥%.2f".format(pendingSettleAmount),
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }
        // An empty list shows this placeholder, and the loop below then draws nothing, so the
        // placeholder and rows never appear together.
        if (settlementTimeline.isEmpty()) {
            Text(
                text = "暂无结算记录",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
        }
        // Draws one row per item in the given order, without sorting or merging days. An item with
        // amountYuan 12.0 and orderCount 3 reads "+¥12.00" and "3笔".
        settlementTimeline.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the date the spare width, so the amount and count stay packed
                // at the right edge.
                Text(
                    text = dayFmt.format(Date(item.dateMillis)),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF666666),
                    fontSize = 13.sp
                )
                Text(
                    text = "+¥%.2f".format(item.amountYuan),
                    modifier = Modifier.padding(end = 12.dp),
                    color = appOrange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(text = "${item.orderCount}笔", color = Color(0xFF999999), fontSize = 12.sp)
            }
        }
    }
}

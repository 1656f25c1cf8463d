/*
 * Renders the promotion summary card from InviteDashboardData. Cumulative invite rewards appear in
 * large accent text, with the invited-friend count on the left and this month's estimate on the
 * right below it. The card only formats the three fields it reads, so an all-zero data object
 * shows "0.00", "0" and "0.00". Amounts use "%.2f" in the default locale with no grouping
 * separator.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.ui.theme.appOrange

@Composable
internal fun PromotionDashboardCard(data: InviteDashboardData) {
    // Padding comes after fillMaxWidth, leaving a 16dp margin around the card inside its parent.
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "累计邀请奖励(元)",
                fontSize = 13.sp,
                color = Color(0xFF666666),
            )
            // Two decimals always show, so 256.4 becomes "256.40".
            Text(
                text = "%.2f".format(data.totalEarningsYuan),
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = appOrange,
            )
            // Top alignment keeps both labels level, and SpaceBetween pushes the count to the left
            // edge and the estimate to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    Text(text = "已邀请好友", fontSize = 12.sp, color = Color(0xFF999999))
                    // The count is printed as a plain integer with no grouping, so 1200 reads
                    // "1200".
                    Text(
                        text = data.invitedCount.toString(),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                    )
                }
                // End alignment keeps the estimate's label and figure flush with the right edge.
                Column(horizontalAlignment = Alignment.End) {
                    Text(text = "本月预估(元)", fontSize = 12.sp, color = Color(0xFF999999))
                    Text(
                        text = "%.2f".format(data.monthlyEstimatedYuan),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                    )
                }
            }
        }
    }
}

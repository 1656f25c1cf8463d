/*
 * Wraps SettlementTimelineSection as a no-argument composable, passing the timeline items and the
 * pending amount unchanged. It adds fixed padding of 12dp horizontally and 10dp vertically around
 * the section.
 */
package com.vellanex.damishoppingassistant.ui.commission

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CommissionOverviewSettlementTimeline(
    private val settlementTimeline: List<SettlementTimelineItem>,
    private val pendingSettleAmount: Double
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        SettlementTimelineSection(
            settlementTimeline,
            pendingSettleAmount,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}

/*
 * One contribution entry: amount in fen, a status label and a creation time in seconds.
 */
package com.vellanex.damishoppingassistant.ui.invite

data class ContributionTimelineItemUi(
    val amountFen: Long,
    val statusLabel: String,
    val createdAtSec: Long
)

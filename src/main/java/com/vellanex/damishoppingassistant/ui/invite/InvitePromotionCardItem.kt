/*
 * Adapts the promotion dashboard card into a lazy-list item. The data is captured at construction
 * and passed straight to the card.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class InvitePromotionCardItem(
    private val data: InviteDashboardData
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PromotionDashboardCard(data)
    }
}

/*
 * Renders the invited friend at a given index of the list and attaches an action that opens that
 * friend's contribution screen.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Suppress("FunctionName")
internal class InvitedFriendItemContent(
    private val items: List<InvitedFriend>,
    private val navController: NavController
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val friend = items[index]
        InvitedFriendItem(
            friend = friend,
            onOpenContribution = remember(friend, navController) {
                InvitedFriendContributionAction(friend, navController)
            }
        )
    }
}

/*
 * Serves as the click action for one invited friend, navigating to that friend's contribution
 * route.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.net.Uri
import androidx.navigation.NavController

@Suppress("FunctionName")
internal class InvitedFriendContributionAction(
    private val friend: InvitedFriend,
    private val navController: NavController
) : () -> Unit {

    override fun invoke() {
        // Encoding keeps slashes or spaces from breaking the route path. For example, id a/b
        // becomes a%2Fb.
        val id = Uri.encode(friend.id)
        navController.navigate("invitee_contribution/$id")
    }
}

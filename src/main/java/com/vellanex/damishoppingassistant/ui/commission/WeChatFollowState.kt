/*
 * Three singleton follow states with no data, so an is check is enough to match them.
 */
package com.vellanex.damishoppingassistant.ui.commission

sealed class WeChatFollowState {
    object Checking : WeChatFollowState()
    object Followed : WeChatFollowState()
    object NotFollowed : WeChatFollowState()
}

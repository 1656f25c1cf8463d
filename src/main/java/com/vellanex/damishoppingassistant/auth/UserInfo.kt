package com.vellanex.damishoppingassistant.auth

/**
 * 用户信息数据类
 * @param userId 用户ID
 * @param nickname 用户昵称
 * @param avatarUrl 用户头像URL
 * @param sessionId 会话ID
 * @param inviterUserId 邀请人的用户ID（可选）
 */
data class UserInfo(
    val userId: String,
    val nickname: String,
    val avatarUrl: String?,
    val sessionId: String,
    val inviterUserId: String? = null
) {
    /**
     * 检查是否有邀请人
     * @return 是否有邀请人
     */
    fun hasInviter(): Boolean {
        // Blank counts as no inviter, matching the "" stored when none is given.
        return !inviterUserId.isNullOrBlank()
    }
}

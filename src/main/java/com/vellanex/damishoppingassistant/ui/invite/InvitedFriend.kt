package com.vellanex.damishoppingassistant.ui.invite

import java.util.Date

/**
 * 已邀请好友数据类
 */
data class InvitedFriend(
    val id: String,
    val nickname: String,
    val avatarUrl: String?,
    val bindTime: Date,
    val contributedAmountYuan: Double, // 贡献金额（元）
    val hasContribution: Boolean,
    val lastContributionAt: Date?
)

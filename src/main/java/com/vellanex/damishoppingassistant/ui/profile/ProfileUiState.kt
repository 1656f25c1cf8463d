package com.vellanex.damishoppingassistant.ui.profile

import com.vellanex.damishoppingassistant.auth.UserInfo
import com.vellanex.damishoppingassistant.network.AdminService

/**
 * 个人页 UI 状态。
 */
data class ProfileUiState(
    val userInfo: UserInfo? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isLoggedOut: Boolean = false,
    val inviteBindLoading: Boolean = false,
    val inviteBindError: String? = null,
    val inviteBindToast: String? = null,
    val isSuperAdmin: Boolean = false,
    val adminUserList: List<AdminService.AdminUserRow> = emptyList(),
    val adminListLoading: Boolean = false,
    val adminListError: String? = null,
    val switchingUserId: String? = null
)

/*
 * Holds the profile screen's state in one ProfileUiState flow, and every write replaces it with a
 * copy of the current value. Loading reads the stored user, refreshes it from the server when a
 * session id exists, saves the merged result, and then works out super-admin status, which in turn
 * starts the admin user list fetch. Invite binding and user switching both end with a silent
 * reload, so the shown profile follows what storage now holds. All network work runs in
 * viewModelScope, and the clear and consume methods reset one-shot message fields after the UI has
 * shown them.
 */
package com.vellanex.damishoppingassistant.ui.profile

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.auth.UserInfo
import com.vellanex.damishoppingassistant.config.TestAdminConfig
import com.vellanex.damishoppingassistant.network.AdminService
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.network.AuthService
import com.vellanex.damishoppingassistant.network.InviteService

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * 个人中心页面 ViewModel，管理用户信息、退出登录、超级账户用户列表等状态。
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes the mutable flow; the UI collects the read-only view below.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is built, so the first state the UI collects already
     * has isLoading set or on its way.
     */
    init {
        /** 启动时加载用户信息 */
        loadUserInfo(silent = false)
    }

    /**
     * 加载用户信息
     *
     * @param silent 是否静默刷新；静默模式不设置加载状态
     */
    private fun loadUserInfo(silent: Boolean = false) {
        viewModelScope.launch {
            Timber.d("loadUserInfo: starting...")
            // Silent mode only skips turning the spinner on; the success and failure branches
            // still set isLoading to false.
            if (!silent) {
                _uiState.value = _uiState.value.copy(
                    isLoading = true
                )
            }
            try {
                val userInfo = UserAuthManager.getUserInfo()
                // Starts as the local copy and is replaced only when the server refresh succeeds
                // with a non-blank id, so a failed fetch still shows the stored profile.
                var merged: UserInfo? = userInfo
                if (userInfo != null) {
                    val sid = userInfo.sessionId
                    if (sid.isNotBlank()) {
                        val result = AuthService.fetchCurrentUser(sid)
                        if (result.success && result.userId.isNotBlank()) {
                            // Merge rules: a blank server nickname keeps the local one, a null
                            // server avatar keeps the local one, the session id always stays
                            // local, and a null inviter is stored as an empty string.
                            UserAuthManager.saveUserInfo(
                                userId = result.userId,
                                nickname = result.nickname.ifBlank { userInfo.nickname },
                                avatarUrl = result.avatarUrl ?: userInfo.avatarUrl,
                                sessionId = userInfo.sessionId,
                                inviterUserId = result.inviterUserId.orEmpty()
                            )
                            // Reads storage back so the state shows exactly what was saved, not
                            // the raw server result.
                            merged = UserAuthManager.getUserInfo()
                        }
                    }
                }
                if (merged != null) {
                    Timber.d("loadUserInfo: success, user=${merged.nickname}, avatar=${merged.avatarUrl}")
                    // Admin status is worked out again on every load from the merged user id, so
                    // it follows identity switches.
                    val isSuper = TestAdminConfig.isSuperAdmin(merged.userId)
                    _uiState.value = _uiState.value.copy(
                        userInfo = merged,
                        isLoading = false,
                        isSuperAdmin = isSuper
                    )
                    // The list fetch runs in its own coroutine; for a non-admin, the list and its
                    // error are cleared so a list loaded under an earlier admin identity does not
                    // stay on screen.
                    if (isSuper) {
                        loadAdminUserList()
                    } else {
                        _uiState.value = _uiState.value.copy(
                            adminUserList = emptyList(),
                            adminListError = null
                        )
                    }
                } else {
                    Timber.w("loadUserInfo: no user info found in local storage")
                    // With no stored user, a guest placeholder with empty ids is shown;
                    // isLoggedOut is left untouched here.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        userInfo = UserInfo(userId = "", nickname = "未登录用户", avatarUrl = null, sessionId = "", inviterUserId = null),
                        isSuperAdmin = false,
                        adminUserList = emptyList()
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "loadUserInfo: error occurred")
                // Storage or network exceptions become a friendly message, and userInfo keeps
                // whatever it held before.
                val errorMessage = AppErrorHandler.getFriendlyMessage(getApplication(), e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = errorMessage
                )
            }
        }
    }

    /**
     * 退出登录
     * 清除本地存储的用户信息，并标记已退出状态
     */
    fun logout() {
        viewModelScope.launch {
            Timber.d("logout: starting...")
            _uiState.value = _uiState.value.copy(isLoading = true)

            try {
                UserAuthManager.clearLoginInfo()
                // The state change to isLoggedOut waits 500 ms after storage is cleared, so the
                // spinner stays visible for at least that long.
                delay(500)
                Timber.d("logout: success")
                // Nothing in this class sets isLoggedOut back to false once it is set.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoggedOut = true
                )
            } catch (e: Exception) {
                Timber.e(e, "logout: error occurred")
                val errorMessage = AppErrorHandler.getFriendlyMessage(getApplication(), e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = errorMessage
                )
            }
        }
    }

    /**
     * 清除错误状态
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(
            errorMessage = null
        )
    }

    /** 清除邀请绑定错误提示 */
    fun clearInviteBindError() {
        _uiState.value = _uiState.value.copy(inviteBindError = null)
    }

    /** 清除待展示的 Toast 消息 */
    fun consumeInviteBindToast() {
        // StateFlow hands its current value to every new collector, so the toast must be consumed
        // after showing or it appears again.
        _uiState.value = _uiState.value.copy(
            inviteBindToast = null
        )
    }

    /**
     * 提交邀请码绑定。
     */
    fun submitInviteCode(code: String) {
        viewModelScope.launch {
            val currentUser = UserAuthManager.getUserInfo()
            val sid = currentUser?.sessionId
            // Fails before inviteBindLoading is set, so no spinner appears without a session.
            if (sid.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(inviteBindError = "未登录")
                return@launch
            }
            // Any earlier bind error is cleared when a new attempt starts.
            _uiState.value = _uiState.value.copy(inviteBindLoading = true, inviteBindError = null)
            try {
                val result = InviteService.bindInviteCode(sid, code)
                // A failed call is handled apart from the bind status below, which is read only
                // when the call itself succeeded.
                if (!result.success) {
                    _uiState.value = _uiState.value.copy(
                        inviteBindLoading = false,
                        inviteBindError = result.errorMessage ?: "绑定失败"
                    )
                    return@launch
                }
                // On "bound", the inviter is saved locally and then the silent reload fetches the
                // user again, where the server's inviter value replaces it.
                when (result.inviteBindStatus) {
                    "bound" -> {
                        if (!result.inviterUserId.isNullOrBlank()) {
                            UserAuthManager.saveInviterUserId(result.inviterUserId)
                        }
                        _uiState.value = _uiState.value.copy(
                            inviteBindToast = "邀请关系已绑定",
                            inviteBindLoading = false
                        )
                        loadUserInfo(silent = true)
                    }
                    "skipped_already_bound" -> {
                        // Already bound: nothing is saved locally, and the reload picks up the
                        // existing inviter from the server.
                        _uiState.value = _uiState.value.copy(
                            inviteBindToast = "已绑定过邀请人",
                            inviteBindLoading = false
                        )
                        loadUserInfo(silent = true)
                    }
                    "failed_invalid_code" -> {
                        _uiState.value = _uiState.value.copy(
                            inviteBindLoading = false,
                            inviteBindError = result.inviteBindMessage ?: "邀请码无效"
                        )
                    }
                    else -> {
                        // Any other status, including null, counts as incomplete and shows the
                        // server message or a default.
                        _uiState.value = _uiState.value.copy(
                            inviteBindLoading = false,
                            inviteBindError = result.inviteBindMessage ?: "绑定未完成"
                        )
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "submitInviteCode")
                _uiState.value = _uiState.value.copy(
                    inviteBindLoading = false,
                    inviteBindError = AppErrorHandler.getFriendlyMessage(getApplication(), e)
                )
            }
        }
    }

    /**
     * Both the list fetch and user switching report into adminListError, so this clears either.
     */
    fun clearAdminListError() {
        _uiState.value = _uiState.value.copy(adminListError = null)
    }

    /**
     * 仅超级账户调用：拉取展示用用户列表。
     */
    fun loadAdminUserList() {
        viewModelScope.launch {
            // With no stored user, it returns without touching the state.
            val cur = UserAuthManager.getUserInfo() ?: return@launch
            val sid = cur.sessionId
            // The check runs again here because this method is public and can be called apart from
            // loadUserInfo.
            if (!TestAdminConfig.isSuperAdmin(UserAuthManager.getUserInfo()?.userId ?: "")) return@launch
            _uiState.value = _uiState.value.copy(adminListLoading = true, adminListError = null)
            val r = AdminService.listUsers(sid)
            // On failure the list is emptied and the server message is shown; on success any old
            // error is cleared.
            _uiState.value = _uiState.value.copy(
                adminListLoading = false,
                adminUserList = if (r.success) r.users else emptyList(),
                adminListError = if (!r.success) r.errorMessage else null
            )
        }
    }

    /**
     * 超级账户切换当前会话身份。
     *
     * @param targetUserId 目标 user_id
     */
    fun switchToUser(targetUserId: String) {
        viewModelScope.launch {
            val cur = UserAuthManager.getUserInfo() ?: return@launch
            val sid = cur.sessionId
            if (!TestAdminConfig.isSuperAdmin(cur.userId)) return@launch
            // switchingUserId marks which row's switch is in progress; at most one is tracked at a
            // time.
            _uiState.value = _uiState.value.copy(switchingUserId = targetUserId, adminListError = null)
            try {
                val r = AdminService.impersonate(sid, targetUserId)
                // The marker is cleared before the result is checked, so both outcomes end with no
                // row marked.
                _uiState.value = _uiState.value.copy(switchingUserId = null)
                if (r.success && r.userId != null && r.sessionId != null) {
                    // Stored identity becomes the target's session, with a blank nickname if none
                    // is given and an empty inviter until the reload fetches it; the reload then
                    // works out admin status for the target id.
                    UserAuthManager.saveUserInfo(
                        userId = r.userId,
                        nickname = r.nickname ?: "",
                        avatarUrl = r.avatarUrl,
                        sessionId = r.sessionId,
                        inviterUserId = ""
                    )
                    loadUserInfo(silent = true)
                } else {
                    // A failed switch keeps the current identity and shows the error above the
                    // list.
                    _uiState.value = _uiState.value.copy(
                        adminListError = r.errorMessage ?: "切换失败"
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "switchToUser")
                _uiState.value = _uiState.value.copy(
                    switchingUserId = null,
                    adminListError = AppErrorHandler.getFriendlyMessage(getApplication(), e)
                )
            }
        }
    }
}

/*
 * Drives the WeChat login screen and exposes its progress as a LoginState flow, plus an editable
 * invite code flow. performWeChatLogin checks that WeChat is installed, moves to Loading and hands
 * a callback to WeChatApiManager. The callback's success path runs handleWeChatCode in
 * viewModelScope. That method exchanges the auth code through AuthService, saves user info with
 * UserAuthManager, refines it with a current-user fetch, then ends in Success or Error. The invite
 * code, whether typed or filled from the clipboard, is read only when the auth code is sent.
 */
package com.vellanex.damishoppingassistant.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellanex.damishoppingassistant.R
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.network.AuthService
import com.vellanex.damishoppingassistant.util.InviteClipboardParser
import com.vellanex.damishoppingassistant.wechat.WeChatApiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/** 登录页 ViewModel，负责业务逻辑。 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts at Idle; every login path ends by writing Loading, Success, Error or back to Idle
     * here.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    // 微信授权 code（最近一次收到的）
    private var weChatAuthCode: String? = null

    /** 邀请码；为空白时不传给服务端。 */
    private val _inviteCode = MutableStateFlow("")
    val inviteCode: StateFlow<String> = _inviteCode.asStateFlow()

    /**
     * Runs once per ViewModel, before the screen can call performWeChatLogin or isWeChatInstalled.
     */
    init {
        // 初始化微信 API
        WeChatApiManager.initialize(application)
    }

    fun setInviteCode(code: String) {
        _inviteCode.value = code
    }

    /**
     * 若邀请码为空，从剪贴板读取邀请码。
     * @return 本次是否成功写入 [_inviteCode]
     */
    fun fillInviteFromClipboardIfEmpty(): Boolean {
        // An existing entry wins: if the user already typed "ABC", the clipboard is not read and
        // false is returned.
        if (_inviteCode.value.isNotBlank()) return false
        val code = InviteClipboardParser.readInviteCodeFromClipboard(getApplication()) ?: return false
        _inviteCode.value = code
        Timber.d("fillInviteFromClipboardIfEmpty: parsed invite_code len=${code.length}")
        return true
    }

    /** 一键微信登录。 */
    fun performWeChatLogin() {
        // Checked before Loading is set, so a missing WeChat goes straight to Error with no
        // loading phase.
        if (!WeChatApiManager.isWeChatInstalled()) {
            Timber.w("performWeChatLogin: WeChat not installed")
            _loginState.value =
                LoginState.Error(
                    getApplication<Application>().getString(R.string.error_wechat_not_installed),
                )
            return
        }

        Timber.d("performWeChatLogin: starting login request")
        // Set before the request; the result arrives later through one of the three callback
        // methods below.
        _loginState.value = LoginState.Loading

        WeChatApiManager.sendWeChatLoginRequest(
            object : WeChatApiManager.WeChatLoginCallback {
                override fun onLoginSuccess(code: String) {
                    Timber.d("onLoginSuccess: received auth code, len=${code.length}")
                    // State changes run inside viewModelScope, so they stop if the ViewModel is
                    // cleared before the callback fires.
                    viewModelScope.launch {
                        weChatAuthCode = code
                        handleWeChatCode(code)
                    }
                }

                override fun onLoginError(errorCode: Int, errorMsg: String?) {
                    Timber.e("onLoginError: errorCode=$errorCode, errorMsg=$errorMsg")
                    viewModelScope.launch {
                        _loginState.value =
                            LoginState.Error(
                                AppErrorHandler.formatApiError(
                                    getApplication(),
                                    errorMsg,
                                    R.string.error_login_failed,
                                ),
                            )
                    }
                }

                override fun onLoginCancel() {
                    Timber.d("onLoginCancel: user canceled WeChat login")
                    // Cancelling is not an error: the screen simply returns to its idle state.
                    viewModelScope.launch { _loginState.value = LoginState.Idle }
                }
            },
        )
    }

    /** 处理微信授权码：发送到服务器并保存响应中的 userId、sessionId 等字段。 */
    private suspend fun handleWeChatCode(code: String) {
        try {
            Timber.d("handleWeChatCode: sending code to server, inviteCode=${_inviteCode.value}")
            val response =
                AuthService.sendWeChatCodeToServer(code, _inviteCode.value.ifBlank { null })

            if (response.success) {
                Timber.d(
                    "handleWeChatCode: success, userId=${response.userId} invite_bind=${response.inviteBindStatus}",
                )

                UserAuthManager.saveUserInfo(
                    userId = response.userId ?: "",
                    nickname = response.nickname ?: "",
                    avatarUrl = response.avatarUrl,
                    sessionId = response.sessionId ?: "",
                    inviterUserId = "",
                )

                // The session from the login response is used to fetch the current user, whose
                // data overwrites the first save.
                val sid = response.sessionId ?: ""
                val currentUser = AuthService.fetchCurrentUser(sid)
                // If the fetch fails or returns a blank userId, the info saved from the login
                // response is kept as is.
                if (currentUser.success && currentUser.userId.isNotBlank()) {
                    UserAuthManager.saveUserInfo(
                        userId = currentUser.userId,
                        nickname = currentUser.nickname.ifBlank { response.nickname ?: "" },
                        avatarUrl = currentUser.avatarUrl ?: response.avatarUrl,
                        sessionId = sid,
                        inviterUserId = currentUser.inviterUserId ?: "",
                    )
                }

                // Invite-binding fields come from the login response, not from the current-user
                // fetch.
                _loginState.value =
                    LoginState.Success(
                        inviteBindStatus = response.inviteBindStatus,
                        inviteBindMessage = response.inviteBindMessage,
                    )
            } else {
                Timber.e("handleWeChatCode: server returned failure, error=${response.errorMessage}")
                _loginState.value =
                    LoginState.Error(
                        AppErrorHandler.formatApiError(
                            getApplication(),
                            response.errorMessage,
                            R.string.error_login_failed,
                        ),
                    )
            }
        } catch (e: Exception) {
            Timber.e(e, "handleWeChatCode: exception occurred")
            _loginState.value =
                LoginState.Error(
                    AppErrorHandler.getFriendlyMessage(
                        getApplication(),
                        e,
                    ),
                )
        }
    }

    /** 重置登录状态。 */
    fun resetLoginState() {
        // StateFlow keeps its last value, so the screen calls this after consuming a Success or
        // Error to avoid handling it twice.
        _loginState.value = LoginState.Idle
    }

    override fun onCleared() {
        super.onCleared()
        // The callback passed in performWeChatLogin captures this ViewModel, so the manager is
        // told to clear its login callback here.
        WeChatApiManager.clearLoginCallback()
    }
}

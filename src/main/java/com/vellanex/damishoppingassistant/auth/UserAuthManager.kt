/*
 * Stores the signed-in user's id, nickname, avatar, session id and inviter id in private
 * SharedPreferences, and mirrors the logged-in state in a StateFlow that callers can observe.
 * initialize must run before any other call, because the preferences field is only assigned there;
 * it also seeds the flow from what is stored. saveUserInfo sets the flow to true and
 * clearLoginInfo sets it to false. Both getters check the flow instead of the stored flag, so they
 * return null whenever the flow says logged out.
 */
package com.vellanex.damishoppingassistant.auth

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

object UserAuthManager {
    // 存储键名
    private const val PREFS_NAME = "user_prefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR_URL = "avatar_url"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_INVITER_USER_ID = "inviter_user_id"

    // SharedPreferences实例
    private lateinit var sharedPrefs: SharedPreferences

    // 登录状态流
    private val _isLoggedIn = MutableStateFlow(false)
    /**
     * Read-only view for observers; it reports false until initialize has read the stored state.
     */
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * 初始化用户认证管理器
     * @param context 应用上下文
     */
    fun initialize(context: Context) {
        // Any other method called before this throws, since the lateinit field is still
        // unassigned.
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 初始化登录状态
        _isLoggedIn.value = checkLoginStatus()
    }

    /**
     * 保存用户信息到SharedPreferences
     * @param userId 用户ID
     * @param nickname 用户昵称
     * @param avatarUrl 用户头像URL
     * @param sessionId 会话ID
     * @param inviterUserId 邀请人的用户ID（可选）
     */
    fun saveUserInfo(userId: String, nickname: String, avatarUrl: String?, sessionId: String, inviterUserId: String = "") {
        // Only a prefix of the session id is logged; take(8) on a shorter id logs the whole id.
        Timber.i("Saving user info: userId=$userId, nickname=$nickname, sessionId=${sessionId.take(8)}...")
        
        sharedPrefs.edit().apply {
            putString(KEY_USER_ID, userId)
            putString(KEY_NICKNAME, nickname)
            // A null avatar is stored as an empty string, so getUserInfo later returns "" rather
            // than null for it.
            putString(KEY_AVATAR_URL, avatarUrl ?: "")
            putString(KEY_SESSION_ID, sessionId)
            putString(KEY_INVITER_USER_ID, inviterUserId)
            putBoolean(KEY_IS_LOGGED_IN, true)
            // apply() writes to disk asynchronously, so the flow below turns true without waiting
            // for the write to finish.
            apply()
        }
        
        // 更新登录状态流
        _isLoggedIn.value = true
    }

    /**
     * 保存邀请人ID
     * @param inviterUserId 邀请人的用户ID
     */
    fun saveInviterUserId(inviterUserId: String) {
        // Leaves the login flag and the flow untouched, so it works whether or not a user is
        // logged in.
        sharedPrefs.edit().apply {
            putString(KEY_INVITER_USER_ID, inviterUserId)
            apply()
        }
    }

    /**
     * 获取存储的用户信息
     * @return 用户信息对象，如果未登录则返回null
     */
    fun getUserInfo(): UserInfo? {
        // The gate uses the in-memory flow, so after updateLoginStatus(false) the stored data is
        // hidden but stays on disk.
        if (!isLoggedIn()) {
            return null
        }
        val rawInviter = sharedPrefs.getString(KEY_INVITER_USER_ID, "")
        return UserInfo(
            userId = sharedPrefs.getString(KEY_USER_ID, "") ?: "",
            nickname = sharedPrefs.getString(KEY_NICKNAME, "") ?: "",
            avatarUrl = sharedPrefs.getString(KEY_AVATAR_URL, null),
            sessionId = sharedPrefs.getString(KEY_SESSION_ID, "") ?: "",
            inviterUserId = rawInviter?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * 获取当前会话ID
     * @return 会话ID，如果未登录则返回null
     */
    fun getSessionId(): String? {
        return if (isLoggedIn()) {
            sharedPrefs.getString(KEY_SESSION_ID, null)
        } else {
            null
        }
    }

    /**
     * 检查当前登录状态
     * @return 是否已登录
     */
    fun checkLoginStatus(): Boolean {
        // All three must hold. For example, a stored flag of true with an empty user id still
        // gives false.
        return sharedPrefs.getBoolean(KEY_IS_LOGGED_IN, false) &&
                !sharedPrefs.getString(KEY_SESSION_ID, null).isNullOrEmpty() &&
                !sharedPrefs.getString(KEY_USER_ID, null).isNullOrEmpty()
    }

    /**
     * 清除登录信息
     */
    fun clearLoginInfo() {
        Timber.i("Clearing user login info and session")
        
        // Removes every key in this preferences file, including an inviter id saved separately.
        sharedPrefs.edit().clear().apply()
        
        // 更新登录状态流
        _isLoggedIn.value = false
    }

    /**
     * 判断当前是否已登录
     * @return 是否已登录
     */
    fun isLoggedIn(): Boolean {
        return _isLoggedIn.value
    }

    /**
     * 更新登录状态
     * @param status 登录状态
     */
    fun updateLoginStatus(status: Boolean) {
        // Changes only the flow; the stored values stay as they are, and the next initialize
        // recomputes the state from them.
        _isLoggedIn.value = status
    }
}

/*
 * Wraps the backend's WeChat login, current-user lookup and session validation as suspend calls
 * that run blocking OkHttp requests on the IO dispatcher and turn the replies into result objects.
 * Each real request gets a fresh log id, sent as the log_id header and written into the Timber
 * lines, so client and server entries can be matched. Error replies are reduced to one string by
 * parseApiErrorMessage, which falls back to a status-based text. The session id returned by a
 * successful login is what callers pass to fetchCurrentUser and validateSession as a Bearer token.
 * The mock variants return canned data after a delay without using the network.
 */
package com.vellanex.damishoppingassistant.network

import com.vellanex.damishoppingassistant.config.AppConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * 微信登录相关的网络服务
 */
object AuthService {

    /**
     * Every call here goes through this one shared client, so whatever configuration NetworkClient
     * gives it applies to all of them.
     */
    private val httpClient = NetworkClient.httpClient
    // API基础URL
    private val BASE_URL = AppConfig.BASE_URL
    
    /**
     * Endpoint paths are concatenated directly onto BASE_URL, so a BASE_URL ending in a slash
     * would produce a double slash.
     */
    private const val WECHAT_LOGIN_ENDPOINT = "/api/auth/wechat-login"
    private const val USERS_ME_ENDPOINT = "/api/users/me"
    
    /**
     * A success result from sendWeChatCodeToServer always carries non-blank userId and sessionId;
     * a failure result sets only errorMessage.
     */
    data class WeChatLoginResponse(
        val success: Boolean,
        val userId: String? = null,
        val nickname: String? = null,
        val avatarUrl: String? = null,
        val sessionId: String? = null,
        val inviteBindStatus: String? = null,
        val inviteBindMessage: String? = null,
        val errorMessage: String? = null
    )

    /**
     * userId and nickname default to empty strings, so a failure result still has non-null values
     * and callers must check success first.
     */
    data class CurrentUserResult(
        val success: Boolean,
        val userId: String = "",
        val nickname: String = "",
        val avatarUrl: String? = null,
        val inviterUserId: String? = null,
        val errorMessage: String? = null
    )
    
    /**
     * A random UUID with its hyphens stripped, giving 32 hex characters per request.
     */
    private fun generateLogId(): String = UUID.randomUUID().toString().replace("-", "")

    suspend fun fetchCurrentUser(sessionId: String): CurrentUserResult = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        val request = Request.Builder()
            .url(BASE_URL + USERS_ME_ENDPOINT)
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()

        /**
         * Any exception, whether from the network or from parsing a malformed success body, is
         * caught here and reported as the generic 网络异常 message instead of being thrown.
         */
        return@withContext try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // Success depends only on the HTTP status, so a 200 reply without user_id still
                // yields success with an empty userId.
                CurrentUserResult(
                    success = true,
                    userId = json.optString("user_id"),
                    nickname = json.optString("nickname"),
                    avatarUrl = json.optString("avatar_url").ifBlank { null },
                    inviterUserId = json.optString("inviter_user_id").ifBlank { null }
                )
            } else {
                CurrentUserResult(
                    success = false,
                    errorMessage = parseApiErrorMessage(responseBody, "HTTP ${response.code}")
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] fetchCurrentUser")
            CurrentUserResult(success = false, errorMessage = "网络异常")
        }
    }

    /**
     * Tries the keys message, then msg, then error. For example, the body {"msg":"bad code"} gives
     * "bad code". A non-JSON body such as an HTML error page makes JSONObject throw, and
     * httpMessage is returned.
     */
    private fun parseApiErrorMessage(responseBody: String?, httpMessage: String): String {
        if (responseBody.isNullOrBlank()) return httpMessage
        return try {
            val json = JSONObject(responseBody)
            val message = json.optString("message")
                .ifBlank { json.optString("msg") }
                .ifBlank { json.optString("error") }
            if (message.isBlank()) httpMessage else message
        } catch (e: Exception) {
            httpMessage
        }
    }
    
    /**
     * 将微信授权码发送到服务端
     */
    suspend fun sendWeChatCodeToServer(
        code: String,
        inviteCode: String? = null
    ): WeChatLoginResponse = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        val requestJson = JSONObject().apply {
            put("code", code)
            // A null or blank invite code is left out of the body entirely, and a non-blank one is
            // trimmed, so " AB12 " is sent as "AB12".
            if (!inviteCode.isNullOrBlank()) {
                put("invite_code", inviteCode.trim())
            }
        }
        val requestBodyText = requestJson.toString()
        Timber.i("[log_id: $logId] Initiating WeChat login request. URL: $BASE_URL$WECHAT_LOGIN_ENDPOINT")
        
        val requestBody = requestBodyText.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(BASE_URL + WECHAT_LOGIN_ENDPOINT)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("log_id", logId) // Pass log_id to server
            .build()
            
        // Unlike fetchCurrentUser there is no try/catch, so network failures and malformed JSON in
        // a successful body propagate to the caller as exceptions.
        val response = httpClient.newCall(request).execute()
        val responseBody = response.body?.string()
        
        Timber.i("[log_id: $logId] WeChat login response: Status=${response.code}, Success=${response.isSuccessful}")

        if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            val userId = json.optString("user_id")
            val sessionId = json.optString("session_id")
            // An HTTP success that lacks either id is still treated as a failed login. The body is
            // checked for a server message before the fixed fallback text is used.
            if (userId.isNotBlank() && sessionId.isNotBlank()) {
                return@withContext WeChatLoginResponse(
                    success = true,
                    userId = userId,
                    sessionId = sessionId,
                    inviteBindStatus = json.optString("invite_bind_status").ifBlank { null },
                    inviteBindMessage = json.optString("invite_bind_message").ifBlank { null },
                    nickname = json.optString("nickname").ifBlank { null },
                    avatarUrl = json.optString("avatar_url").ifBlank { null }
                )
            }
            return@withContext WeChatLoginResponse(
                success = false,
                errorMessage = parseApiErrorMessage(responseBody, "登录响应缺少 user_id 或 session_id")
            )
        } else {
            return@withContext WeChatLoginResponse(
                success = false,
                errorMessage = parseApiErrorMessage(responseBody, "HTTP ${response.code}")
            )
        }
    }
    
    /**
     * 验证会话是否有效
     */
    suspend fun validateSession(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        val requestJson = JSONObject().apply {
            put("session_id", sessionId)
        }
        val requestBodyText = requestJson.toString()
        Timber.i("[log_id: $logId] Validating session: URL=$BASE_URL/api/auth/validate-session")

        val requestBody = requestBodyText
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$BASE_URL/api/auth/validate-session")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()

        // A network failure throws to the caller, while a non-2xx status such as 401 simply makes
        // the method return false.
        val response = httpClient.newCall(request).execute()
        Timber.i("[log_id: $logId] Session validation response: Status=${response.code}, Success=${response.isSuccessful}")
        // Only the HTTP status decides validity. The response is closed without reading its body.
        response.close()
        return@withContext response.isSuccessful
    }

    /**
     * 模拟发送微信code到服务端（用于开发测试）
     */
    suspend fun mockSendWeChatCodeToServer(code: String): WeChatLoginResponse = withContext(Dispatchers.IO) {
        // The code argument is ignored. The session id embeds the current millisecond time, so
        // calls made at different milliseconds get different ids.
        delay(1000) // 模拟网络延迟
        
        return@withContext WeChatLoginResponse(
            success = true,
            userId = "mock_user_123",
            nickname = "微信用户",
            avatarUrl = "https://example.com/avatar.jpg",
            sessionId = "mock_session_id_${System.currentTimeMillis()}",
            inviteBindStatus = "not_attempted",
        )
    }

    /**
     * Returns false only when the id contains the substring "expired", for example
     * "mock_session_expired", and true for anything else.
     */
    suspend fun mockValidateSession(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        delay(500)
        // 模拟会话验证
        return@withContext !sessionId.contains("expired")
    }
}

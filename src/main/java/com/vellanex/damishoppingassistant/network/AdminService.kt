/*
 * Lets an admin session list users page by page and switch into a chosen user's identity over
 * HTTP. Both calls run blocking OkHttp requests on the IO dispatcher and share the base URL, the
 * client and a bearer `sessionId`. Each request gets a fresh log id, sent as a header and written
 * to the log on failure. Every failure, whether an HTTP error, a bad body or an exception, is
 * returned as a result object with `success = false` instead of being thrown.
 */
package com.vellanex.damishoppingassistant.network

import com.vellanex.damishoppingassistant.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.UUID

/**
 * 开发者（管理员）代操作用户：列出用户与 impersonate。
 */
object AdminService {
    /**
     * Both endpoint paths are appended to this by plain string concatenation.
     */
    private val BASE_URL: String = AppConfig.BASE_URL
    private val httpClient: OkHttpClient = NetworkClient.httpClient

    private const val USERS_ENDPOINT = "/api/admin/users"
    private const val IMPERSONATE_ENDPOINT = "/api/admin/impersonate"

    /**
     * One entry of the `users` array. `avatarUrl` is null when the field is missing or blank.
     */
    data class AdminUserRow(
        val userId: String,
        val nickname: String,
        val avatarUrl: String?
    )

    /**
     * The defaults fill failure results. On success, `page` and `size` come from the response, not
     * from the request arguments.
     */
    data class AdminListResult(
        val success: Boolean,
        val users: List<AdminUserRow> = emptyList(),
        val total: Long = 0L,
        val page: Int = 1,
        val size: Int = 50,
        val errorMessage: String? = null
    )

    /**
     * When `success` is true, `userId` and `sessionId` are both non-blank.
     */
    data class ImpersonateResult(
        val success: Boolean,
        val userId: String? = null,
        val sessionId: String? = null,
        val nickname: String? = null,
        val avatarUrl: String? = null,
        val errorMessage: String? = null
    )

    /**
     * Gives 32 hex characters, which tie a client log line to the request that produced it.
     */
    private fun generateLogId(): String =
        UUID.randomUUID().toString().replace("-", "")

    /**
     * Uses the `message` field first, then `msg`, then the fallback. For example, the body
     * {"msg":"denied"} yields "denied". A body that is not a JSON object yields the fallback.
     */
    private fun apiErrorMessage(responseBody: String?, fallback: String): String {
        if (responseBody.isNullOrBlank()) return fallback
        return try {
            val json = JSONObject(responseBody)
            json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("msg").takeIf { it.isNotBlank() }
                ?: fallback
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * GET /api/admin/users?page=&size=，Authorization Bearer session_id。
     */
    suspend fun listUsers(sessionId: String, page: Int = 1, size: Int = 50): AdminListResult =
        withContext(Dispatchers.IO) {
            val logId = generateLogId()
            // A malformed base URL returns at once, without any network call.
            val httpUrl = (BASE_URL + USERS_ENDPOINT).toHttpUrlOrNull()
                ?: return@withContext AdminListResult(false, errorMessage = "无效地址")

            // The values are URL-encoded. With page 2 and size 20 the query becomes
            // ?page=2&size=20.
            val url = httpUrl.newBuilder()
                .addQueryParameter("page", page.toString())
                .addQueryParameter("size", size.toString())
                .build()

            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer $sessionId")
                .addHeader("log_id", logId)
                .build()

            try {
                // `execute` blocks the thread, which is why the whole body runs inside
                // `withContext(Dispatchers.IO)`.
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string()
                if (!response.isSuccessful || responseBody == null) {
                    return@withContext AdminListResult(
                        false,
                        errorMessage = apiErrorMessage(responseBody, "加载用户列表失败")
                    )
                }
                // A 2xx body that is not JSON throws here and ends in the catch below as "网络异常".
                val json = JSONObject(responseBody)
                // A missing `users` array still counts as success, with an empty list.
                val arr = json.optJSONArray("users") ?: JSONArray()
                val users = mutableListOf<AdminUserRow>()
                for (i in 0 until arr.length()) {
                    // Elements that are not objects are skipped. A missing `user_id` becomes an
                    // empty string, not a skipped row.
                    val o = arr.optJSONObject(i) ?: continue
                    users.add(
                        AdminUserRow(
                            userId = o.optString("user_id"),
                            nickname = o.optString("nickname"),
                            avatarUrl = o.optString("avatar_url").takeIf { it.isNotBlank() }
                        )
                    )
                }
                // A missing `total` gives 0; a missing `page` or `size` gives 1 or 50.
                AdminListResult(
                    success = true,
                    users = users,
                    total = json.optLong("total"),
                    page = json.optInt("page", 1),
                    size = json.optInt("size", 50)
                )
            } catch (e: Exception) {
                // Catches I/O and JSON parsing errors alike, so the caller only sees a generic
                // message.
                Timber.e(e, "[log_id: $logId] listUsers")
                AdminListResult(false, errorMessage = "网络异常")
            }
        }

    /**
     * POST /api/admin/impersonate，body { "target_user_id": "..." }。
     */
    suspend fun impersonate(sessionId: String, targetUserId: String): ImpersonateResult =
        withContext(Dispatchers.IO) {
            val logId = generateLogId()
            // Building the body with `JSONObject` escapes any quotes in `targetUserId`.
            val body = JSONObject().apply {
                put("target_user_id", targetUserId)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url(BASE_URL + IMPERSONATE_ENDPOINT)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $sessionId")
                .addHeader("log_id", logId)
                .build()

            try {
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string()
                if (!response.isSuccessful || responseBody == null) {
                    return@withContext ImpersonateResult(
                        false,
                        errorMessage = apiErrorMessage(responseBody, "切换身份失败")
                    )
                }
                val json = JSONObject(responseBody)
                val uid = json.optString("user_id")
                val sid = json.optString("session_id")
                // Both values are needed to act as the target user. If either is blank, the result
                // is a failure, using the server's message when one is present.
                if (uid.isBlank() || sid.isBlank()) {
                    return@withContext ImpersonateResult(
                        false,
                        errorMessage = apiErrorMessage(responseBody, "响应缺少 user_id 或 session_id")
                    )
                }
                // A blank `nickname` or `avatar_url` becomes null.
                ImpersonateResult(
                    success = true,
                    userId = uid,
                    sessionId = sid,
                    nickname = json.optString("nickname").takeIf { it.isNotBlank() },
                    avatarUrl = json.optString("avatar_url").takeIf { it.isNotBlank() }
                )
            } catch (e: Exception) {
                Timber.e(e, "[log_id: $logId] impersonate")
                ImpersonateResult(false, errorMessage = "网络异常")
            }
        }
}

/*
 * Wraps the invite backend in suspend calls that each run on the IO dispatcher, send one blocking
 * OkHttp request tagged with a fresh log id, and turn the JSON envelope into a flat result data
 * class instead of throwing. Every response path checks HTTP success first, then requires a `code`
 * of 0, then reads optional `data` fields with defaults, so a missing field becomes an empty
 * string, zero or false. Non-2xx replies get their message through apiErrorMessage, and any thrown
 * exception becomes a generic network-error result. The summary, list, timeline and bind calls
 * need a session id sent as a Bearer token, while code validation sends none.
 */
package com.vellanex.damishoppingassistant.network

import com.vellanex.damishoppingassistant.config.AppConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * 邀请相关接口：
 * 1）GET 聚合摘要：收益展示 + 推荐文案 + 我的邀请码；
 * 2）GET 校验接口：按邀请码拉取邀请人信息；
 * 3）POST 绑定接口：绑定当前用户的邀请关系。
 */
object InviteService {
    /** 邀请码校验接口路径。 */
    private const val VALIDATE_ENDPOINT = "/api/v1/invite/validate"
    /** 绑定接口路径。 */
    private const val BIND_ENDPOINT = "/api/v1/invite/bind"
    /** 邀请分享聚合摘要接口路径。 */
    private const val SUMMARY_ENDPOINT = "/api/v1/invite/summary"
    /** 已邀请好友列表接口路径。 */
    private const val LIST_ENDPOINT = "/api/v1/invite/list"
    /** 被邀请人的贡献明细时间轴接口路径。 */
    private const val TIMELINE_ENDPOINT = "/api/v1/invite/contribution_timeline"
    /**
     * Both values are read once, when the object is first used, and are shared by every call
     * below.
     */
    private val BASE_URL = AppConfig.BASE_URL
    private val httpClient = NetworkClient.httpClient

    /**
     * A random UUID without dashes gives 32 hex characters; it is sent as the `log_id` header and
     * repeated in the Timber error line, so a failed request in the client log can be matched with
     * the server side.
     */
    private fun generateLogId(): String = UUID.randomUUID().toString().replace("-", "")

    // 从后端返回中提取业务错误信息
    private fun apiErrorMessage(responseBody: String?, fallback: String): String {
        // A null or blank body, such as a 2xx reply with no body, goes straight to the caller's
        // fallback text.
        if (responseBody.isNullOrBlank()) return fallback
        return try {
            val json = JSONObject(responseBody)
            // Prefers `message`, then `msg`, then the fallback; a body that is not a JSON object
            // throws here and also yields the fallback.
            json.optString("message").ifBlank { json.optString("msg") }.ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    /** 邀请页聚合摘要（收益与邀请码），金额单位：分（fen）。 */
    data class InviteSummaryResult(
        val success: Boolean,
        val inviteCode: String = "",
        val downloadUrl: String = "",
        val inviteShareText: String = "",
        val totalInviteRewardFen: Long = 0L,
        val inviteCount: Int = 0,
        val monthEstInviteRewardFen: Long = 0L,
        val errorMessage: String? = null
    )

    /** 已邀请列表排序。 */
    enum class ListSort(val param: String) {
        /**
         * Each `param` is sent unchanged as the `sort` query value of the list request.
         */
        BIND_TIME_DESC("bound_at_desc"),
        CONTRIBUTED_DESC("contributed_desc"),
        LAST_CONTRIBUTION_DESC("last_contribution_at_desc")
    }

    /** 已邀请列表单行。 */
    data class InviteListRow(
        val inviteeUserId: String,
        val nickname: String,
        val avatarUrl: String?,
        val boundAtSec: Long,
        val contributedFen: Long,
        val hasContribution: Boolean,
        val lastContributionAtSec: Long
    )

    /**
     * `total` is the server's count of all invitees, not the size of `list`, which holds only one
     * page.
     */
    data class InviteListResult(
        val success: Boolean,
        val total: Long = 0L,
        val list: List<InviteListRow> = emptyList(),
        val errorMessage: String? = null
    )

    /** 贡献时间轴一行（与后端 status 字段对齐）。 */
    data class TimelineRow(
        val amountFen: Long,
        val statusRaw: String,
        val createdAtSec: Long,
        val inviteeNicknameMasked: String = ""
    )

    /**
     * The invitee fields come from the `invitee` object of the response, and `list` is one page of
     * contribution rows.
     */
    data class TimelineResult(
        val success: Boolean,
        val nickname: String = "",
        val boundAtSec: Long = 0L,
        val totalContributedFen: Long = 0L,
        val total: Long = 0L,
        val list: List<TimelineRow> = emptyList(),
        val errorMessage: String? = null
    )

    /**
     * GET /api/v1/invite/summary
     */
    suspend fun fetchSummary(sessionId: String): InviteSummaryResult = withContext(Dispatchers.IO) {
        /**
         * A new id per call, made before the request is built, so the catch block can log the same
         * id.
         */
        val logId = generateLogId()
        val request = Request.Builder()
            .url("$BASE_URL$SUMMARY_ENDPOINT")
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        /**
         * execute() blocks, which is why the whole body runs inside withContext(Dispatchers.IO); a
         * JSON parse error on a 2xx body is caught here too and reported as a network error.
         */
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            // A 2xx status with a null body falls to the else branch and gets the fallback
            // message.
            if (response.isSuccessful && responseBody != null) {
                val root = JSONObject(responseBody)
                // A missing `code` reads as -1, so an envelope without it counts as a business
                // failure; here only `msg` is read, not `message`.
                val code = root.optInt("code", -1)
                if (code != 0) {
                    val msg = root.optString("msg").ifBlank { "加载失败" }
                    return@withContext InviteSummaryResult(success = false, errorMessage = msg)
                }
                // With no `data` object the call still succeeds, but with an empty invite code and
                // zero amounts.
                val data = root.optJSONObject("data")
                    ?: return@withContext InviteSummaryResult(success = true)
                val inviteCode = data.optString("invite_code")
                // `invite_link` is read only when `download_url` is blank.
                val downloadUrl = data.optString("download_url").ifBlank {
                    data.optString("invite_link")
                }
                val rawShareText = data.optString("invite_share_text")
                // The local share text is built only when the server sent none and both the code
                // and the link are present; with code "AB12", a link and a blank server text, the
                // result is buildDefaultShareText("AB12", link), while a blank code leaves the
                // text empty.
                val inviteShareText =
                    if (rawShareText.isBlank() && inviteCode.isNotBlank() && downloadUrl.isNotBlank()) {
                        buildDefaultShareText(inviteCode, downloadUrl)
                    } else rawShareText
                InviteSummaryResult(
                    success = true,
                    inviteCode = inviteCode,
                    downloadUrl = downloadUrl,
                    inviteShareText = inviteShareText,
                    totalInviteRewardFen = data.optLong("total_invite_reward_fen"),
                    inviteCount = data.optInt("invite_count"),
                    monthEstInviteRewardFen = data.optLong("month_est_invite_reward_fen")
                )
            } else {
                // Reached for non-2xx statuses or a missing body; the body may carry `message` or
                // `msg`.
                val err = apiErrorMessage(responseBody, "加载邀请信息失败")
                InviteSummaryResult(success = false, errorMessage = err)
            }
        } catch (e: Exception) {
            // The exception is logged with the request's log id before being reduced to a generic
            // message.
            Timber.e(e, "[log_id: $logId] fetchSummary")
            InviteSummaryResult(success = false, errorMessage = "网络异常")
        }
    }

    /**
     * GET /api/v1/invite/list
     */
    suspend fun fetchInviteList(
        sessionId: String,
        page: Int = 1,
        size: Int = 50,
        sort: ListSort = ListSort.BIND_TIME_DESC
    ): InviteListResult = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        // Returns before any request if the joined base URL and path do not parse as an HTTP URL.
        val base = "$BASE_URL$LIST_ENDPOINT".toHttpUrlOrNull()
            ?: return@withContext InviteListResult(success = false, errorMessage = "无效地址")
        // addQueryParameter encodes each value; page and size are sent as given, with no range
        // check.
        val url = base.newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("size", size.toString())
            .addQueryParameter("sort", sort.param)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val root = JSONObject(responseBody)
                if (root.optInt("code", -1) != 0) {
                    val msg = root.optString("msg").ifBlank { "加载失败" }
                    return@withContext InviteListResult(success = false, errorMessage = msg)
                }
                val data = root.optJSONObject("data")
                    ?: return@withContext InviteListResult(success = true)
                // The server total is kept even when the `list` array is absent.
                val total = data.optLong("total", 0L)
                val arr = data.optJSONArray("list")
                    ?: return@withContext InviteListResult(success = true, total = total)
                val rows = ArrayList<InviteListRow>(arr.length())
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so the row count can be lower
                    // than the array length.
                    val o = arr.optJSONObject(i) ?: continue
                    // Accepts either `invitee_user_id` or `user_id` as the id key.
                    val uid = o.optString("invitee_user_id").ifBlank { o.optString("user_id") }
                    val contributed = o.optLong("contributed_fen")
                    // When `has_contribution` is absent the flag follows the amount:
                    // `contributed_fen` 150 gives true, 0 gives false.
                    val has = o.optBoolean("has_contribution", contributed > 0)
                    // A row with no usable id gets "row_" plus its array index, e.g. "row_3" for
                    // the fourth entry, so every row still has a non-empty id.
                    rows.add(
                        InviteListRow(
                            inviteeUserId = uid.ifBlank { "row_$i" },
                            nickname = o.optString("nickname"),
                            avatarUrl = o.optString("avatar_url").takeIf { it.isNotBlank() },
                            boundAtSec = o.optLong("bound_at"),
                            contributedFen = contributed,
                            hasContribution = has,
                            lastContributionAtSec = o.optLong("last_contribution_at")
                        )
                    )
                }
                InviteListResult(success = true, total = total, list = rows)
            } else {
                val err = apiErrorMessage(responseBody, "加载邀请列表失败")
                InviteListResult(success = false, errorMessage = err)
            }
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] fetchInviteList")
            InviteListResult(success = false, errorMessage = "网络异常")
        }
    }

    /**
     * GET /api/v1/invite/contribution_timeline
     */
    suspend fun fetchContributionTimeline(
        sessionId: String,
        inviteeUserId: String,
        page: Int = 1,
        size: Int = 30
    ): TimelineResult = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        // Same URL parse guard as the list call; page and size default to 1 and 30 here.
        val base = "$BASE_URL$TIMELINE_ENDPOINT".toHttpUrlOrNull()
            ?: return@withContext TimelineResult(success = false, errorMessage = "无效地址")
        val urlBuilder = base.newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("size", size.toString())
        // A blank invitee id leaves out the `invitee_user_id` parameter entirely, rather than
        // sending an empty value.
        if (inviteeUserId.isNotBlank()) {
            urlBuilder.addQueryParameter("invitee_user_id", inviteeUserId)
        }
        val request = Request.Builder()
            .url(urlBuilder.build())
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val root = JSONObject(responseBody)
                if (root.optInt("code", -1) != 0) {
                    val msg = root.optString("msg").ifBlank { "加载失败" }
                    return@withContext TimelineResult(success = false, errorMessage = msg)
                }
                val data = root.optJSONObject("data")
                    ?: return@withContext TimelineResult(success = true)
                val invitee = data.optJSONObject("invitee")
                // Without an `invitee` object the nickname is empty and the bind time is 0.
                val nickname = invitee?.optString("nickname").orEmpty()
                val boundAt = invitee?.optLong("bound_at") ?: 0L
                // The elvis fallback applies only when `invitee` is absent; when it exists, a
                // missing `contributed_fen` reads as 0 and `total_contributed_fen` is not
                // consulted.
                val totalContributed = invitee?.optLong("contributed_fen")
                    ?: data.optLong("total_contributed_fen")
                val total = data.optLong("total", 0L)
                // Without a `list` array the invitee header fields and total are still returned,
                // with no rows.
                val arr = data.optJSONArray("list")
                    ?: return@withContext TimelineResult(
                        success = true,
                        nickname = nickname,
                        boundAtSec = boundAt,
                        totalContributedFen = totalContributed,
                        total = total
                    )
                val rows = ArrayList<TimelineRow>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A blank or missing `status` is stored as "pending_settle", so statusRaw is
                    // never empty.
                    rows.add(
                        TimelineRow(
                            amountFen = o.optLong("amount_fen"),
                            statusRaw = o.optString("status").ifBlank { "pending_settle" },
                            createdAtSec = o.optLong("created_at"),
                            inviteeNicknameMasked = o.optString("invitee_nickname_masked")
                        )
                    )
                }
                TimelineResult(
                    success = true,
                    nickname = nickname,
                    boundAtSec = boundAt,
                    totalContributedFen = totalContributed,
                    total = total,
                    list = rows
                )
            } else {
                val err = apiErrorMessage(responseBody, "加载贡献明细失败")
                TimelineResult(success = false, errorMessage = err)
            }
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] fetchContributionTimeline")
            TimelineResult(success = false, errorMessage = "网络异常")
        }
    }

    /**
     * Public so callers can build the same fallback text that fetchSummary uses: the app name with
     * the code on the first line, an install label on the second, and the link on the third.
     */
    fun buildDefaultShareText(inviteCode: String, downloadUrl: String): String {
        return "【大咪购物助手】邀请码：$inviteCode\n下载安装：\n$downloadUrl"
    }

    /**
     * 校验邀请码。
     *
     * @param code 邀请码原文，trim 后再拼到 query。
     * @return [InviteValidateResult] 含 valid 与邀请人昵称。
     */
    suspend fun validateInviteCode(code: String): InviteValidateResult = withContext(Dispatchers.IO) {
        // Surrounding whitespace is removed before both the empty check and the query, so an input
        // of only spaces returns early without a request or a log id.
        val trimmed = code.trim()
        if (trimmed.isEmpty()) {
            return@withContext InviteValidateResult(success = false, errorMessage = "邀请码为空")
        }
        val logId = generateLogId()
        val base = "$BASE_URL$VALIDATE_ENDPOINT".toHttpUrlOrNull()
            ?: return@withContext InviteValidateResult(success = false, errorMessage = "无效地址")
        val url = base.newBuilder()
            .addQueryParameter("code", trimmed)
            .build()
        // This request carries no Authorization header, so it can be made before the user has a
        // session.
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val root = JSONObject(responseBody)
                // This local `code` is the response envelope code and shadows the invite code
                // parameter for the rest of the block.
                val code = root.optInt("code", -1)
                if (code != 0) {
                    val msg = root.optString("msg").ifBlank { "校验失败" }
                    return@withContext InviteValidateResult(success = false, errorMessage = msg)
                }
                // A reply without `data` still reports success but leaves `valid` false, so
                // callers must check `valid` as well as `success`.
                val data = root.optJSONObject("data")
                    ?: return@withContext InviteValidateResult(success = true)
                InviteValidateResult(
                    success = true,
                    valid = data.optBoolean("valid"),
                    inviterNicknameMasked = data.optString("inviter_nickname")
                )
            } else {
                val err = apiErrorMessage(responseBody, "校验邀请码失败")
                InviteValidateResult(success = false, errorMessage = err)
            }
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] validateInviteCode")
            InviteValidateResult(success = false, errorMessage = "网络异常")
        }
    }

    /** [validateInviteCode] 的结果载体。 */
    data class InviteValidateResult(
        /** 调用是否成功。 */
        val success: Boolean,
        /** 邀请码是否命中有效邀请人。 */
        val valid: Boolean = false,
        /** 邀请人昵称展示。 */
        val inviterNicknameMasked: String = "",
        /** 失败时的可读错误信息。 */
        val errorMessage: String? = null
    )

    /**
     * 绑定邀请码。
     *
     * @param sessionId 服务端下发会话 token。
     * @param inviteCode 用户输入邀请码。
     */
    suspend fun bindInviteCode(sessionId: String, inviteCode: String): BindInviteResult = withContext(Dispatchers.IO) {
        /**
         * Same trimming rule as validateInviteCode; a blank code returns before any request.
         */
        val trimmed = inviteCode.trim()
        if (trimmed.isEmpty()) {
            return@withContext BindInviteResult(success = false, errorMessage = "请输入邀请码")
        }
        val logId = generateLogId()
        /**
         * JSONObject escapes the code, so the body is always a one-field JSON object
         * {"invite_code": ...}.
         */
        val json = JSONObject().put("invite_code", trimmed).toString()
        val mediaType = "application/json".toMediaType()
        val requestBody = json.toRequestBody(mediaType)
        val request = Request.Builder()
            .url("$BASE_URL$BIND_ENDPOINT")
            .post(requestBody)
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("Content-Type", "application/json")
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val root = JSONObject(responseBody)
                val code = root.optInt("code", -1)
                if (code != 0) {
                    val msg = root.optString("msg").ifBlank { "绑定失败" }
                    return@withContext BindInviteResult(success = false, errorMessage = msg)
                }
                // With no `data` object the status is "unknown", which differs from the empty
                // string given when `data` exists but lacks `invite_bind_status`.
                val data = root.optJSONObject("data")
                    ?: return@withContext BindInviteResult(success = true, inviteBindStatus = "unknown")
                // Blank message and inviter id become null, so callers can test them with a null
                // check alone.
                BindInviteResult(
                    success = true,
                    inviteBindStatus = data.optString("invite_bind_status"),
                    inviteBindMessage = data.optString("invite_bind_message").takeIf { it.isNotBlank() },
                    inviterUserId = data.optString("inviter_user_id").takeIf { it.isNotBlank() }
                )
            } else {
                val err = apiErrorMessage(responseBody, "绑定失败")
                BindInviteResult(success = false, errorMessage = err)
            }
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] bindInviteCode")
            BindInviteResult(success = false, errorMessage = "网络异常")
        }
    }

    /** [bindInviteCode] 的结果载体。 */
    data class BindInviteResult(
        val success: Boolean,
        val inviteBindStatus: String = "",
        val inviteBindMessage: String? = null,
        val inviterUserId: String? = null,
        val errorMessage: String? = null
    )
}

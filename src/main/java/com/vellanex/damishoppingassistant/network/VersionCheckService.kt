/*
 * Asks a server whether the running app version needs an update and turns the JSON reply into a
 * VersionCheckResponse. checkVersion posts the version, platform and app id as JSON, tagging the
 * request and its log lines with one random log_id, then maps the reply's update_type text onto
 * UpdateType. mockCheckVersion returns fixed responses after a delay, choosing one by comparing
 * the given version with set thresholds through compareVersions. Both run their work on
 * Dispatchers.IO, so the blocking network call stays off the caller's thread.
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
 * 应用版本检查服务
 * 调用服务端接口检查应用是否需要更新
 */
object VersionCheckService {

    /**
     * Both values are read once, when this object is first initialized, and are shared by every
     * call.
     */
    private val BASE_URL = AppConfig.BASE_URL
    private val httpClient = NetworkClient.httpClient

    private const val VERSION_CHECK_ENDPOINT = "/api/version/check"

    /**
     * 更新类型枚举
     */
    enum class UpdateType {
        NONE,           // 无需更新
        SUGGESTED,      // 建议更新
        REQUIRED        // 强制更新
    }

    /**
     * 版本检查响应数据类
     */
    data class VersionCheckResponse(
        val success: Boolean,
        val currentVersion: String? = null,
        val latestVersion: String? = null,
        val minSupportedVersion: String? = null,
        val updateType: UpdateType = UpdateType.NONE,
        val downloadUrl: String? = null,
        val releaseNotes: String? = null,
        val errorMessage: String? = null
    )

    /**
     * 生成32位无符号log_id
     */
    private fun generateLogId(): String {
        /**
         * The 36-character UUID text minus its four dashes leaves 32 hex characters.
         */
        return UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * 检查应用版本是否需要更新
     * @param currentVersion 当前应用版本号
     * @param platform 平台标识（android）
     * @param appId 应用ID
     * @return VersionCheckResponse
     * @throws java.io.IOException 当网络请求失败时抛出
     */
    suspend fun checkVersion(
        currentVersion: String,
        platform: String = "android",
        appId: String = "com.vellanex.damishoppingassistant"
    ): VersionCheckResponse = withContext(Dispatchers.IO) {
        // The same id goes into both log lines and the log_id header, so a request and its reply
        // can be matched in logs.
        val logId = generateLogId()

        // 构建请求体
        val requestBodyJson = JSONObject().apply {
            put("current_version", currentVersion)
            put("platform", platform)
            put("app_id", appId)
        }.toString()

        Timber.i("[log_id: $logId] Checking app version: URL=$BASE_URL$VERSION_CHECK_ENDPOINT, Body=$requestBodyJson")

        val requestBody = requestBodyJson.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$BASE_URL$VERSION_CHECK_ENDPOINT")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("log_id", logId)
            .build()

        // execute() blocks until the reply arrives; a network failure throws IOException, which is
        // not caught here and reaches the caller.
        val response = httpClient.newCall(request).execute()
        val responseBodyText = response.body?.string()

        Timber.i("[log_id: $logId] Version check response: Status=${response.code}, Success=${response.isSuccessful}")

        // A non-2xx status or a missing body gives success=false with errorMessage "HTTP <code>",
        // e.g. "HTTP 503"; a 2xx body that is not valid JSON makes JSONObject throw JSONException
        // instead.
        if (response.isSuccessful && responseBodyText != null) {
            val resultJson = JSONObject(responseBodyText)
            // Only the exact lowercase strings "suggested" and "required" are recognised;
            // "Required", any other value, or a missing key all become NONE.
            val updateTypeStr = resultJson.optString("update_type", "none")
            val updateType = when (updateTypeStr) {
                "suggested" -> UpdateType.SUGGESTED
                "required" -> UpdateType.REQUIRED
                else -> UpdateType.NONE
            }

            // success counts as true when the key is absent. optString with no fallback gives an
            // empty string for a missing key, so those fields are "" rather than null; only
            // errorMessage passes null as its fallback.
            VersionCheckResponse(
                success = resultJson.optBoolean("success", true),
                currentVersion = resultJson.optString("current_version"),
                latestVersion = resultJson.optString("latest_version"),
                minSupportedVersion = resultJson.optString("min_supported_version"),
                updateType = updateType,
                downloadUrl = resultJson.optString("download_url"),
                releaseNotes = resultJson.optString("release_notes"),
                errorMessage = resultJson.optString("errorMessage", null)
            )
        } else {
            // The other fields keep their defaults: null, with updateType NONE.
            VersionCheckResponse(
                success = false,
                errorMessage = "HTTP ${response.code}"
            )
        }
    }

    /**
     * 模拟版本检查接口（用于测试）
     * 实际使用时请替换为真实接口调用
     */
    suspend fun mockCheckVersion(
        currentVersion: String,
        platform: String = "android",
        appId: String = "com.vellanex.damishoppingassistant"
    ): VersionCheckResponse = withContext(Dispatchers.IO) {
        // 模拟网络延迟
        delay(800)

        // 模拟逻辑：根据当前版本返回不同的更新信息
        when {
            // 如果当前版本小于1.0.0，需要强制更新
            compareVersions(currentVersion, "1.0.0") < 0 -> {
                // Branches are tested top to bottom, so a version below 1.0.0 gets REQUIRED before
                // the 1.3.0 check runs; e.g. "0.9.5" compares 0 against 1 and is negative.
                VersionCheckResponse(
                    success = true,
                    currentVersion = currentVersion,
                    latestVersion = "1.3.0",
                    minSupportedVersion = "1.0.0",
                    updateType = UpdateType.REQUIRED,
                    downloadUrl = "$BASE_URL/app-release.apk",
                    releaseNotes = """
                        重要更新：
                        • 修复了重大安全漏洞
                        • 新增用户隐私保护功能
                        • 优化了应用性能
                    """.trimIndent()
                )
            }
            // 如果当前版本小于1.3.0，建议更新
            compareVersions(currentVersion, "1.3.0") < 0 -> {
                // For "1.2.7" the first parts match, then 2 against 3 gives -1, so this branch
                // returns SUGGESTED.
                VersionCheckResponse(
                    success = true,
                    currentVersion = currentVersion,
                    latestVersion = "1.3.0",
                    minSupportedVersion = "1.0.0",
                    updateType = UpdateType.SUGGESTED,
                    downloadUrl = "$BASE_URL/app-release.apk",
                    releaseNotes = """
                        新版本特性：
                        • 全新UI设计
                        • 修复已知问题
                        • 提升用户体验
                    """.trimIndent()
                )
            }
            // 当前已是最新版本
            else -> {
                // Reached for 1.3.0 and above; "1.3" also lands here, because missing parts count
                // as 0 and it equals "1.3.0".
                VersionCheckResponse(
                    success = true,
                    currentVersion = currentVersion,
                    latestVersion = "1.3.0",
                    minSupportedVersion = "1.2.0",
                    updateType = UpdateType.NONE
                )
            }
        }
    }

    /**
     * 比较两个版本号大小
     * @return 如果 v1 < v2 返回负数，v1 == v2 返回0，v1 > v2 返回正数
     */
    private fun compareVersions(v1: String, v2: String): Int {
        // A part that is not a number becomes 0, so "1.2.beta" compares the same as "1.2.0".
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }

        val maxLength = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLength) {
            val part1 = parts1.getOrNull(i) ?: 0
            val part2 = parts2.getOrNull(i) ?: 0
            if (part1 != part2) {
                // Returns the difference of the first unequal parts, not just -1 or 1; "1.10"
                // against "1.9" gives 1, so parts compare as numbers, not as text.
                return part1 - part2
            }
        }
        return 0
    }
}

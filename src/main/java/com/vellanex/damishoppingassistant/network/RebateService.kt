/*
 * Wraps four rebate backend endpoints (link parsing, order listing, settlement timeline and
 * wallet) as suspend functions that run blocking OkHttp calls on the IO dispatcher. Each call
 * makes a fresh log id, sends it as a log_id header with the session id as a Bearer token, and
 * expects a JSON envelope in which an integer code of 0 means success and a data object carries
 * the payload. Results are small data classes with a success flag and an optional error message,
 * so callers branch on success instead of catching exceptions. Non-2xx responses fall through to
 * apiErrorMessage, which pulls a server message out of the body when it can.
 */
package com.vellanex.damishoppingassistant.network

import com.vellanex.damishoppingassistant.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber
import java.util.UUID

/**
 * Holds no mutable state; the base URL and client below are read once, when the object first
 * initializes.
 */
object RebateService {

    private const val PARSE_REBATE_ENDPOINT = "/api/v1/rebate/parse"
    private const val ORDERS_ENDPOINT = "/api/v1/rebate/orders"
    private const val WALLET_ENDPOINT = "/api/v1/rebate/wallet"
    private const val SETTLEMENT_TIMELINE_ENDPOINT = "/api/v1/rebate/settlement_timeline"

    /**
     * Endpoint paths are joined to this by plain string concatenation, so a trailing slash here
     * would put a double slash in every request URL.
     */
    private val BASE_URL: String = AppConfig.BASE_URL
    /**
     * All four calls share this one client from NetworkClient.
     */
    private val httpClient = NetworkClient.httpClient

    /**
     * Removing the hyphens from a random UUID leaves 32 hex characters, so
     * 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000. The same id
     * goes into the header and the local log lines.
     */
    private fun generateLogId(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Tries the body's message field first, then msg, then the fallback. Blank values count as
     * missing, so {"message":"","msg":"x"} yields x.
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
     * On success the item fields come from data and errorMessage is null; on failure only
     * errorMessage is set. Because optString and optLong supply defaults, a field missing from
     * data arrives as an empty string or 0, not null.
     */
    data class RebateParseResponse(
        val success: Boolean,
        val platform: String? = null,
        val itemId: String? = null,
        val itemName: String? = null,
        val itemImage: String? = null,
        val price: Long? = null,
        val estRebate: Long? = null,
        val shortUrl: String? = null,
        val errorMessage: String? = null
    )

    /**
     * The caller's content is sent verbatim as the JSON field content; nothing on this side checks
     * or extracts a link first.
     */
    suspend fun parseRebateLink(content: String, sessionId: String): RebateParseResponse = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        val requestJson = JSONObject().apply {
            put("content", content)
        }
        val mediaType = "application/json".toMediaType()
        val requestBody = requestJson.toString().toRequestBody(mediaType)
        Timber.i("[log_id: $logId] rebate parse: ${BASE_URL}$PARSE_REBATE_ENDPOINT")
        val request = Request.Builder()
            .url("${BASE_URL}$PARSE_REBATE_ENDPOINT")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        /**
         * Only the code from execute onward is inside the try. Network and JSON errors there
         * become failure results, but building the request above is not covered.
         */
        try {
            val response = httpClient.newCall(request).execute()
            // string() consumes the body, so it is read once and the same text serves both the
            // envelope parse and error extraction.
            val responseBody = response.body?.string()
            Timber.i("[log_id: $logId] rebate parse: code=${response.code}")
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // A missing or non-numeric code defaults to -1, so an envelope without a code
                // counts as failure.
                val c = json.optInt("code", -1)
                if (c == 0) {
                    val data = json.optJSONObject("data")
                    // If code is 0 but there is no data object, control falls through to the
                    // msg-based failure below.
                    if (data != null) {
                        return@withContext RebateParseResponse(
                            success = true,
                            platform = data.optString("platform"),
                            itemId = data.optString("item_id"),
                            itemName = data.optString("item_name"),
                            itemImage = data.optString("item_image"),
                            price = data.optLong("price"),
                            estRebate = data.optLong("est_rebate"),
                            shortUrl = data.optString("short_url"),
                        )
                    }
                }
                // Reached when code is not 0 or data is missing. Only msg is read here, not
                // message as in apiErrorMessage, and a blank msg becomes the fixed parse-failure
                // text.
                val msg = json.optString("msg").ifBlank { "解析失败" }
                return@withContext RebateParseResponse(success = false, errorMessage = msg)
            }
            // Covers a non-2xx status or a null body. The fallback embeds the status code, so a
            // 502 with an unreadable body yields 请求失败 (502).
            RebateParseResponse(
                success = false,
                errorMessage = apiErrorMessage(responseBody, "请求失败 (${response.code})")
            )
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] rebate parse exception")
            // Any exception from the call or from parsing ends here as one fixed connectivity
            // message; details go only to the log.
            RebateParseResponse(success = false, errorMessage = "网络连接异常，请检查网络设置")
        }
    }

    /**
     * Each field is copied from the server's snake_case key. Missing keys become an empty string
     * or 0 because optString, optLong and optInt are used.
     */
    data class OrderRow(
        val orderId: String,
        val platform: String,
        val itemName: String,
        val itemImage: String,
        val orderAmount: Long,
        val userRebate: Long,
        val status: Int,
        val orderTime: Long,
        val estSettleTime: Long,
    )

    /**
     * A successful result with an empty orders list can mean no data object, no list array, or an
     * empty array.
     */
    data class OrdersListResult(
        val success: Boolean,
        val total: Long = 0,
        val orders: List<OrderRow> = emptyList(),
        val errorMessage: String? = null,
    )

    /**
     * The amounts are taken unchanged from balance, pending_balance and total_withdrawn, with no
     * unit conversion. All three stay 0 when success is true but data is absent.
     */
    data class WalletResult(
        val success: Boolean,
        val balanceFen: Long = 0,
        val pendingBalanceFen: Long = 0,
        val totalWithdrawnFen: Long = 0,
        val errorMessage: String? = null,
    )

    /**
     * page and size are passed through unchanged as query parameters. status is added only when it
     * is non-null, so null sends no status filter at all.
     */
    suspend fun listOrders(
        sessionId: String,
        page: Int = 1,
        size: Int = 50,
        status: Int? = null,
    ): OrdersListResult = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        /**
         * If the concatenated URL fails to parse, the call returns a failure without making any
         * network request.
         */
        val base = "${BASE_URL}$ORDERS_ENDPOINT".toHttpUrlOrNull()
            ?: return@withContext OrdersListResult(success = false, errorMessage = "无效地址")
        val urlBuilder = base.newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("size", size.toString())
        if (status != null) {
            urlBuilder.addQueryParameter("status", status.toString())
        }
        val httpUrl = urlBuilder.build()
        val request = Request.Builder()
            .url(httpUrl)
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val c = json.optInt("code", -1)
                if (c != 0) {
                    val msg = json.optString("msg").ifBlank { "加载失败" }
                    return@withContext OrdersListResult(success = false, errorMessage = msg)
                }
                // A successful envelope without data yields total 0 and no orders. One with data
                // but no list keeps the reported total and returns no orders.
                val data = json.optJSONObject("data") ?: return@withContext OrdersListResult(success = true)
                val total = data.optLong("total", 0)
                val arr = data.optJSONArray("list") ?: return@withContext OrdersListResult(success = true, total = total)
                val list = ArrayList<OrderRow>(arr.length())
                for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are skipped, so orders.size can be
                    // smaller than the array's length.
                    val item = arr.optJSONObject(i) ?: continue
                    list.add(
                        OrderRow(
                            orderId = item.optString("order_id"),
                            platform = item.optString("platform"),
                            itemName = item.optString("item_name"),
                            itemImage = item.optString("item_image"),
                            orderAmount = item.optLong("order_amount"),
                            userRebate = item.optLong("user_rebate"),
                            status = item.optInt("status"),
                            orderTime = item.optLong("order_time"),
                            estSettleTime = item.optLong("est_settle_time"),
                        )
                    )
                }
                return@withContext OrdersListResult(success = true, total = total, orders = list)
            }
            // A non-2xx status or a null body lands here with a server-supplied message when one
            // is present.
            OrdersListResult(
                success = false,
                errorMessage = apiErrorMessage(responseBody, "加载订单失败")
            )
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] listOrders")
            OrdersListResult(success = false, errorMessage = "网络异常")
        }
    }

    /**
     * Each value is copied from date_sec, amount_fen and order_count, and a missing key gives 0.
     */
    data class SettlementTimelineItem(
        val dateSec: Long,
        val amountFen: Long,
        val orderCount: Int,
    )

    data class SettlementTimelineResult(
        val success: Boolean,
        val items: List<SettlementTimelineItem> = emptyList(),
        val errorMessage: String? = null,
    )

    /**
     * Follows the same envelope flow as listOrders but without paging or a URL pre-check. A
     * missing data object and a missing list both produce success with no items.
     */
    suspend fun fetchSettlementTimeline(sessionId: String): SettlementTimelineResult = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        val request = Request.Builder()
            .url("${BASE_URL}$SETTLEMENT_TIMELINE_ENDPOINT")
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                if (json.optInt("code", -1) != 0) {
                    val msg = json.optString("msg").ifBlank { "加载失败" }
                    return@withContext SettlementTimelineResult(success = false, errorMessage = msg)
                }
                val data = json.optJSONObject("data")
                    ?: return@withContext SettlementTimelineResult(success = true)
                val arr = data.optJSONArray("list")
                    ?: return@withContext SettlementTimelineResult(success = true)
                val items = ArrayList<SettlementTimelineItem>(arr.length())
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are dropped rather than failing the whole
                    // timeline.
                    val item = arr.optJSONObject(i) ?: continue
                    items.add(
                        SettlementTimelineItem(
                            dateSec = item.optLong("date_sec"),
                            amountFen = item.optLong("amount_fen"),
                            orderCount = item.optInt("order_count"),
                        )
                    )
                }
                return@withContext SettlementTimelineResult(success = true, items = items)
            }
            SettlementTimelineResult(
                success = false,
                errorMessage = apiErrorMessage(responseBody, "加载结算时间线失败")
            )
        } catch (e: Exception) {
            Timber.e(e, "[log_id: $logId] fetchSettlementTimeline")
            SettlementTimelineResult(success = false, errorMessage = "网络异常")
        }
    }

    /**
     * The single-object variant reads three amounts straight from data without iterating.
     */
    suspend fun fetchWallet(sessionId: String): WalletResult = withContext(Dispatchers.IO) {
        val logId = generateLogId()
        val request = Request.Builder()
            .url("${BASE_URL}$WALLET_ENDPOINT")
            .get()
            .addHeader("Authorization", "Bearer $sessionId")
            .addHeader("log_id", logId)
            .build()
        try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // A non-zero or missing code turns an HTTP 2xx into a failure that carries the
                // server's msg, or the generic load-failure text when msg is blank.
                if (json.optInt("code", -1) != 0) {
                    val msg = json.optString("msg").ifBlank { "加载失败" }
                    return@withContext WalletResult(success = false, errorMessage = msg)
                }
                val data = json.optJSONObject("data") ?: return@withContext WalletResult(success = true)
                return@withContext WalletResult(
                    success = true,
                    balanceFen = data.optLong("balance"),
                    pendingBalanceFen = data.optLong("pending_balance"),
                    totalWithdrawnFen = data.optLong("total_withdrawn"),
                )
            }
            WalletResult(
                success = false,
                errorMessage = apiErrorMessage(responseBody, "加载钱包失败")
            )
        } catch (e: Exception) {
            // The log_id in the log line matches the header that was sent, which ties a failed
            // request to its server-side trace.
            Timber.e(e, "[log_id: $logId] fetchWallet")
            WalletResult(success = false, errorMessage = "网络异常")
        }
    }
}

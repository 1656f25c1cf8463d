package com.vellanex.damishoppingassistant

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.config.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** Base of the app's tests: the backend stand-in on this machine, a logged-in start, waiting helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    // Effects run on the main thread as in the app (the rule's default dispatcher is unconfined, so code
    // after a withContext(Dispatchers.IO) would go on on the IO thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule(Dispatchers.Main)

    val app: Application get() = ApplicationProvider.getApplicationContext()

    init {
        // Once per JVM, before AppConfig is first read: every service then talks to the stand-in.
        if (System.getProperty("dami.base_url") == null) {
            System.setProperty("dami.base_url", StubServer.start(0).baseUrl())
        }
    }

    /** Calls the backend stand-in directly (POST when a body is given). */
    fun api(path: String, session: String? = null, body: JSONObject? = null): JSONObject {
        val builder = Request.Builder().url(AppConfig.BASE_URL + path)
        if (session != null) builder.header("Authorization", "Bearer $session")
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        return OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
            .newCall(builder.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    fun serverLogin(wechatCode: String): JSONObject = api("/api/auth/wechat-login", body = JSONObject().put("code", wechatCode))

    fun inviteCodeOf(wechatCode: String): String =
        api("/api/v1/invite/summary", serverLogin(wechatCode).getString("session_id")).getJSONObject("data").getString("invite_code")

    /** Logs in at the backend with a WeChat code and stores the login as the app does. */
    fun storeLogin(wechatCode: String): JSONObject {
        val json = serverLogin(wechatCode)
        UserAuthManager.initialize(app)
        UserAuthManager.saveUserInfo(json.getString("user_id"), json.optString("nickname"), null, json.getString("session_id"))
        return json
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the compose clock, the main looper (with its clock) and real background threads until cond holds. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    fun hasText(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitUntil { hasText(text, substring) }
}

/*
 * Checks what the app shows at start and how WeChat login runs. The start tests vary what
 * UserAuthManager holds before launch: nothing, a valid login, or a session the server does not
 * know. The login tests install FakeWeChatApp, tap 微信一键登录, take the auth request the app sent,
 * approve or reject it, and deliver the response by building WXEntryActivity with it. Other tests
 * cover WeChat being absent, invite text on the clipboard, and the terms link opening
 * WebViewActivity.
 */
package com.vellanex.damishoppingassistant

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.config.AppConfig
import com.vellanex.damishoppingassistant.ui.webview.WebViewActivity
import com.vellanex.damishoppingassistant.wxapi.WXEntryActivity
import wechatstandin.FakeWeChatApp
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartAndLoginTest : AppTestSupport() {

    private fun loginPageShown() = waitForText("微信一键登录")

    @Test
    fun startWithoutStoredLoginShowsLoginPage() {
        launch()
        loginPageShown()
    }

    @Test
    fun startWithValidStoredLoginShowsMainScreen() {
        storeLogin("wx-code-alice")
        launch()
        waitForText("我的")
        assertFalse(hasText("微信一键登录"))
    }

    @Test
    fun expiredStoredSessionIsClearedWithToastThenLoginPage() {
        UserAuthManager.initialize(app)
        // A random session id the server never issued, so the check at start fails.
        UserAuthManager.saveUserInfo("u1", "旧用户", null, "stale-" + UUID.randomUUID())
        launch()
        loginPageShown()
        // The app must clear the stored login and show the session-expired toast before the login
        // page.
        assertEquals(app.getString(R.string.error_session_expired), ShadowToast.getTextOfLatestToast())
        assertFalse(UserAuthManager.checkLoginStatus())
    }

    @Test
    fun weChatLoginWithInviteCodeBindsAndShowsMainScreen() {
        val inviterWeChatCode = "wx-new-" + UUID.randomUUID()
        // The inviter must exist before login so that its code can be typed.
        val inviterCode = inviteCodeOf(inviterWeChatCode)
        val wechat = FakeWeChatApp(app).install()
        launch()
        loginPageShown()
        // The optional invite code is typed before the login tap, so that it goes along with the
        // login.
        compose.onNodeWithText("邀请码（选填）").performTextInput(inviterCode)
        compose.onNodeWithText("微信一键登录").performClick()
        // approve gets yet another new WeChat code, so the login creates a new user who can still
        // be bound.
        val response = wechat.approve(wechat.receiveAuthRequest(), "wx-new-" + UUID.randomUUID())
        // Building and setting up WXEntryActivity with the response intent is how the result
        // reaches the app.
        Robolectric.buildActivity(WXEntryActivity::class.java, response).setup()
        waitForText("我的")
        assertEquals("邀请关系已绑定", ShadowToast.getTextOfLatestToast())
        val stored = UserAuthManager.getUserInfo()!!
        assertEquals(serverLogin(inviterWeChatCode).getString("user_id"), stored.inviterUserId)
    }

    @Test
    fun weChatLoginWithUnknownInviteCodeStillLogsInAndShowsServerMessage() {
        val wechat = FakeWeChatApp(app).install()
        launch()
        loginPageShown()
        // An unknown code must not block login: the user gets in, sees the server's message as a
        // toast, and has no inviter stored.
        compose.onNodeWithText("邀请码（选填）").performTextInput("ZZZZ99")
        compose.onNodeWithText("微信一键登录").performClick()
        val response = wechat.approve(wechat.receiveAuthRequest(), "wx-new-" + UUID.randomUUID())
        Robolectric.buildActivity(WXEntryActivity::class.java, response).setup()
        waitForText("我的")
        assertEquals("邀请码无效，请检查后重试", ShadowToast.getTextOfLatestToast())
        assertNull(UserAuthManager.getUserInfo()!!.inviterUserId)
    }

    @Test
    fun weChatLoginWithoutWeChatShowsNotInstalled() {
        // No FakeWeChatApp is installed here, so the tap must end in the not-installed toast.
        launch()
        loginPageShown()
        compose.onNodeWithText("微信一键登录").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_wechat_not_installed) }
    }

    @Test
    fun cancelledAuthorisationReturnsToPageWithoutError() {
        val wechat = FakeWeChatApp(app).install()
        launch()
        loginPageShown()
        compose.onNodeWithText("微信一键登录").performClick()
        // A user cancellation must end the loading text and return to the login page with no toast
        // at all.
        val response = wechat.reject(wechat.receiveAuthRequest(), BaseResp.ErrCode.ERR_USER_CANCEL)
        Robolectric.buildActivity(WXEntryActivity::class.java, response).setup()
        waitUntil { !hasText("微信登录中...") }
        loginPageShown()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inviteTextOnClipboardFillsTheField() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Share text in the form the invite parser accepts; at launch the code must fill the
        // field, and a toast says where it came from.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "【大咪购物助手】邀请码：AB12CD\n下载安装："))
        launch()
        waitForText("AB12CD")
        assertEquals("已从剪贴板识别邀请码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun termsLinkOpensWebViewActivityThatLoadsTheUrl() {
        launch()
        loginPageShown()
        compose.onNodeWithText("《用户协议》").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals(AppConfig.TERMS_URL, intent.getStringExtra("url"))
        // The intent from the login page is replayed into a real WebViewActivity, to check what
        // that activity loads.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        waitForText("用户协议")
        val webView = findWebView(activity.window.decorView)!!
        // lastLoadedUrl on the shadow WebView proves that the URL was loaded, not just passed
        // along.
        assertEquals(AppConfig.TERMS_URL, shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Searches the view tree depth first and returns the first WebView, visiting each ViewGroup's
     * children in index order, or null if there is none.
     */
    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}

/*
 * Checks the 我的 tab against the server: the user shown, invite-code binding through its dialog,
 * logout, the user list with switching that is offered to super admins, and the privacy and terms
 * entries. Each test first sets up its own login, through storeLogin, through serverLogin plus
 * UserAuthManager, or through freshUser for a WeChat code that no earlier test used. It then opens
 * the tab with openProfile. The binding tests open the dialog with openBindDialog, enter a code
 * through submitCode, and check a toast, a message in the dialog, and the inviter id that
 * UserAuthManager stores.
 */
package com.vellanex.damishoppingassistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.config.AppConfig
import com.vellanex.damishoppingassistant.ui.webview.WebViewActivity
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTestSupport() {

    /**
     * Waits for the tab label before tapping it, and passes on the scenario from launch.
     */
    private fun openProfile() = launch().also {
        waitForText("我的")
        compose.onNodeWithText("我的").performClick()
    }

    /**
     * A random UUID gives each call a WeChat code never used before, which these tests treat as a
     * new user with no inviter.
     */
    private fun freshUser(): JSONObject = storeLogin("wx-new-" + UUID.randomUUID())

    private fun openBindDialog() {
        waitForText("绑定邀请码")
        compose.onNodeWithText("绑定邀请码").performClick()
        // This hint text appears only while the dialog is open.
        waitForText("请输入好友分享的邀请码，绑定后不可更改。")
    }

    private fun submitCode(code: String) {
        // The field is cleared first because performTextInput inserts at the cursor, so a second
        // submit would otherwise append to the earlier code.
        compose.onNodeWithContentDescription("邀请码").performTextClearance()
        compose.onNodeWithContentDescription("邀请码").performTextInput(code)
        compose.onNodeWithText("确定").performClick()
    }

    @Test
    fun profileShowsServerUserAndNoBindingOrListForInvitedNormalUser() {
        // Stored with another nickname and no inviter: only the refresh from /api/users/me corrects both.
        val alice = serverLogin("wx-code-alice")
        UserAuthManager.initialize(app)
        UserAuthManager.saveUserInfo(alice.getString("user_id"), "旧昵称", null, alice.getString("session_id"))
        openProfile()
        waitForText("爱丽丝")
        // The ID line must show the user_id from the server login, which confirms it is the same
        // account.
        assertTrue(hasText("ID: ${alice.getString("user_id")}"))
        assertFalse(hasText("旧昵称"))
        // Binding is not offered to a user who has an inviter, and the user list does not appear
        // for a normal user.
        assertFalse(hasText("绑定邀请码"))
        assertFalse(hasText("当前所有用户（测试）"))
        // The inviter id that the /api/users/me refresh wrote back into UserAuthManager.
        assertEquals("69cd749f415664795ce8ea9c", UserAuthManager.getUserInfo()!!.inviterUserId)
    }

    @Test
    fun bindingValidCodeShowsToastAndHidesBinding() {
        // The inviter is a second new WeChat code; inviteCodeOf gives the invite code for it.
        val inviterWechat = "wx-new-" + UUID.randomUUID()
        val inviterCode = inviteCodeOf(inviterWechat)
        freshUser()
        openProfile()
        openBindDialog()
        submitCode(inviterCode)
        // The toast is polled, because it appears only after the bind reply arrives.
        waitUntil { ShadowToast.getTextOfLatestToast() == "邀请关系已绑定" }
        waitUntil { !hasText("绑定邀请码") }
        // Logging in again with the inviter's WeChat code yields the user_id that the stored
        // inviter must equal.
        assertEquals(serverLogin(inviterWechat).getString("user_id"), UserAuthManager.getUserInfo()!!.inviterUserId)
    }

    @Test
    fun unknownCodeShowsServerMessageAndKeepsDialog() {
        freshUser()
        openProfile()
        openBindDialog()
        // No user holds this code, so the server's message shows in the dialog and no inviter is
        // stored.
        submitCode("ZZZZ99")
        waitForText("邀请码不存在，请检查后重试")
        assertFalse(UserAuthManager.getUserInfo()!!.hasInviter())
    }

    @Test
    fun emptyOrBlankFieldKeepsConfirmDisabled() {
        freshUser()
        openProfile()
        openBindDialog()
        // 确定 stays disabled while the field is empty, and still after the three spaces.
        compose.onNodeWithText("确定").assertIsNotEnabled()
        compose.onNodeWithContentDescription("邀请码").performTextInput("   ")
        compose.onNodeWithText("确定").assertIsNotEnabled()
        // Input appends, so the field now holds "   AB12"; content that is not blank enables 确定.
        compose.onNodeWithContentDescription("邀请码").performTextInput("AB12")
        compose.onNodeWithText("确定").assertIsEnabled()
    }

    @Test
    fun ownInviteCodeIsRefusedWithItsMessage() {
        val me = freshUser()
        // Reads the user's own code from /api/v1/invite/summary with the user's session.
        val ownCode = api("/api/v1/invite/summary", me.getString("session_id")).getJSONObject("data").getString("invite_code")
        openProfile()
        openBindDialog()
        submitCode(ownCode)
        waitForText("不能填写自己的邀请码")
        // After the app refuses the user's own code, binding is still offered.
        assertTrue(hasText("绑定邀请码"))
    }

    @Test
    fun codeForUserBoundElsewhereShowsAlreadyBoundAndHidesBinding() {
        // The server binds the user after the page has offered binding (e.g. from another device).
        val me = freshUser()
        openProfile()
        openBindDialog()
        api("/api/v1/invite/bind", me.getString("session_id"),
            JSONObject().put("invite_code", inviteCodeOf("wx-new-" + UUID.randomUUID())))
        // This code belongs to a different inviter from the one bound through the API, so the
        // refusal comes from the existing binding, not from the code.
        submitCode(inviteCodeOf("wx-new-" + UUID.randomUUID()))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已绑定过邀请人" }
        waitUntil { !hasText("绑定邀请码") }
    }

    @Test
    fun logoutReturnsToLoginAndRestartStaysThere() {
        storeLogin("wx-code-alice")
        val first = openProfile()
        waitForText("爱丽丝")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // Logout must land on the login page and clear the login status.
        waitForText("微信一键登录")
        assertFalse(UserAuthManager.checkLoginStatus())
        // A fresh launch after closing checks that nothing brings the session back on the next
        // start.
        first.close()
        launch()
        waitForText("微信一键登录")
        assertFalse(hasText("我的"))
    }

    @Test
    fun superAdminSeesUserListAndSwitchingShowsTheOtherUser() {
        storeLogin("wx-code-admin")
        openProfile()
        waitForText("当前所有用户（测试）")
        val frankId = "65f1a2b3c4d5e6f708192a45"
        waitForText("ID: $frankId")
        // Scrolling first makes sure the row has been laid out, so that its bounds can be
        // compared.
        compose.onNodeWithText("ID: $frankId").performScrollTo()
        // The "切换" button on the same row as the target's id.
        val rowY = compose.onNodeWithText("ID: $frankId").fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodesWithText("切换")
        val index = buttons.fetchSemanticsNodes().indexOfFirst { rowY in it.boundsInRoot.top..it.boundsInRoot.bottom }
        buttons[index].performClick()
        // The switched-to user's nickname shows and the admin list goes away.
        waitUntil { hasText("新朋友") && !hasText("当前所有用户（测试）") }
        // The stored login now belongs to the target user.
        assertEquals(frankId, UserAuthManager.getUserInfo()!!.userId)
    }

    @Test
    fun privacyAndTermsItemsOpenWebViewWithUrlAndTitle() {
        storeLogin("wx-code-alice")
        openProfile()
        for ((title, url) in listOf("隐私政策" to AppConfig.PRIVACY_URL, "用户协议" to AppConfig.TERMS_URL)) {
            compose.onNodeWithText(title).performScrollTo().performClick()
            // nextStartedActivity removes the intent from the queue, so the second loop turn sees
            // only its own.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(url, intent.getStringExtra("url"))
            assertEquals(title, intent.getStringExtra("title"))
        }
    }
}

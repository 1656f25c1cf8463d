/*
 * UI tests of the commission tab, run against the local test server with data seeded for account
 * A. Each test logs in through openCommission, which returns only after the wallet total 21.30 is
 * on screen. Dates, times and ratios are then checked against values read straight from the server
 * API, so day and time strings follow the run's default locale and time zone. titlesTopDown turns
 * laid-out title nodes into their vertical order. assertInCard ties texts to a card label, and
 * idle lets time pass while the app keeps running, to prove no extra toasts appear.
 */
package com.vellanex.damishoppingassistant

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import wechatstandin.FakeWeChatApp

// A tall screen, so the overview card and the first orders are laid out together.
@Config(qualifiers = "h3000dp")
class CommissionTest : AppTestSupport() {

    /**
     * These names must equal the item_name values the server returns, because screen lookups and
     * the estimate map both key on them.
     */
    private val earphones = "京东京造 真无线蓝牙耳机"
    private val nuts = "三只松鼠 每日坚果 750g/30袋"
    private val tissues = "维达 抽纸 3层120抽×24包"
    private val mouse = "罗技 无线鼠标 M330"
    private val toothbrush = "小米 电动牙刷 T302"
    private val chair = "京东京造 人体工学椅 电脑椅"
    private val water = "农夫山泉 饮用天然水 550ml×24瓶"
    // A's rebate orders, newest first
    private val products = listOf(earphones, nuts, tissues, mouse, toothbrush, chair, water)
    /**
     * Invite rewards appear under these masked friend titles. Listing them lets titlesTopDown
     * place them among the orders.
     */
    private val inviteTitles = listOf("好友 小*", "好友 老*")

    /** Logs in as A, starts the app and opens the commission tab once the wallet has loaded. */
    private fun openCommission(): JSONObject {
        // storeLogin logs in at the server and saves the session as the app does, so the app
        // starts already logged in.
        val login = storeLogin("wx-code-alice")
        launch()
        waitForText("我的")
        compose.onNodeWithText("佣金").performClick()
        // Waiting for the total, not just the tab, ensures the wallet request has finished before
        // any assertion.
        waitForText("21.30")
        return login
    }

    /** The given titles shown on screen (items past the viewport have empty bounds), top to bottom. */
    private fun titlesTopDown(titles: Collection<String>): List<String> =
        titles.toSet().flatMap { t ->
            compose.onAllNodesWithText(t).fetchSemanticsNodes().filter { it.boundsInRoot.height > 0 }.map { it.boundsInRoot.top to t }
        }.sortedBy { it.first }.map { it.second }

    /** Each text sits in a card (semantics siblings) with cardText. */
    private fun assertInCard(cardText: String, vararg texts: String) = texts.forEach {
        // hasAnySibling requires the two texts to share a semantics parent. The same string shown
        // in a different card does not match.
        val nodes = compose.onAllNodes(withText(it) and hasAnySibling(withText(cardText))).fetchSemanticsNodes()
        assertTrue("$it beside $cardText", nodes.isNotEmpty())
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // waitUntil keeps advancing the compose clock and main looper during the wait. That lets
        // delayed work, such as a repeated toast, actually run; a plain sleep would not.
        waitUntil { System.currentTimeMillis() > end }
    }

    @Test
    fun commissionTabShowsWalletSettlementDaysAndMergedOrdersNewestFirst() {
        // The session is kept for direct API calls whose answers the screen is compared against.
        val session = openCommission().getString("session_id")
        // total = balance 1450 + pending 680 fen
        assertInCard("累计收益（元）", "21.30", "14.50", "6.80", "待结算 ¥6.80")
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val days = api("/api/v1/rebate/settlement_timeline", session).getJSONObject("data").getJSONArray("list")
        // date_sec is in seconds, hence the ×1000 when building Date. The first day expects
        // +¥21.50 from 2 orders and the second +¥3.00 from one.
        assertEquals(2, days.length())
        assertInCard("结算时间线", dayFmt.format(Date(days.getJSONObject(0).getLong("date_sec") * 1000)), "+¥21.50", "2笔")
        assertInCard("结算时间线", dayFmt.format(Date(days.getJSONObject(1).getLong("date_sec") * 1000)), "+¥3.00", "1笔")
        // invite rewards of C (every 12 h from ~0.02 days ago) interleave with the orders
        assertEquals(
            listOf("好友 小*", earphones, "好友 小*", "好友 小*", nuts, "好友 小*"),
            titlesTopDown(products + inviteTitles).take(6)
        )
    }

    @Test
    fun eachFilterShowsOnlyItsKindWithOrdersMappedFromTheServer() {
        val session = openCommission().getString("session_id")
        compose.onNodeWithText("购物返利").performClick()
        // Invite rows all start with the friend prefix, so their absence shows the rebate filter
        // has applied.
        waitUntil { !hasText("好友 ", substring = true) }
        // An exact match of all seven titles also proves none was cut off by the viewport, which
        // the tall screen qualifier ensures.
        assertEquals(products, titlesTopDown(products + inviteTitles))

        val orders = api("/api/v1/rebate/orders?page=1&size=100", session).getJSONObject("data").getJSONArray("list")
        val estimate = (0 until orders.length()).map { orders.getJSONObject(it) }
            .associate { it.getString("item_name") to it.getLong("est_settle_time") }
        val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        fun estimateOf(name: String) = "预计结算 " + timeFmt.format(Date(estimate.getValue(name) * 1000))
        // status codes 0..3, rate = rebate / amount (995 / 19900 = 5 %), estimates in seconds
        assertInCard(earphones, "京东", "待付款", "返利比例 5.0%")
        // An order still awaiting payment shows no estimated settlement line.
        compose.onNode(withText("预计结算", substring = true) and hasAnySibling(withText(earphones))).assertDoesNotExist()
        assertInCard(nuts, "待结算", "+¥4.50", estimateOf(nuts))
        assertInCard(chair, "已结算", "+¥15.00", estimateOf(chair))
        assertInCard(mouse, "已失效")

        compose.onNodeWithText("邀请奖励").performClick()
        waitUntil { !hasText(earphones) }
        // Every visible title is an invite title, and the next line shows no platform label is
        // left.
        assertTrue(titlesTopDown(products + inviteTitles).all { it in inviteTitles })
        assertFalse(hasText("京东"))
        assertInCard("好友 小*", "邀请", "+¥0.10", "已结算")

        compose.onNodeWithText("全部").performClick()
        waitForText(earphones)
        assertTrue(hasText("好友 小*"))
    }

    @Test
    fun withdrawalGuideShowsBalanceOpensWeChatSubmitsAndGoesBack() {
        openCommission()
        compose.onNodeWithText("提现指引").performClick()
        waitForText("¥14.50")
        compose.onNodeWithText("打开微信搜索公众号").performClick()
        // Without the fake WeChat package installed, the button only shows the not-installed
        // toast.
        assertEquals(app.getString(R.string.error_wechat_not_installed), ShadowToast.getTextOfLatestToast())
        FakeWeChatApp(app).install()
        compose.onNodeWithText("打开微信搜索公众号").performClick()
        // Once installed, the button launches an activity in that package, read from Robolectric's
        // queue of started activities.
        assertEquals(FakeWeChatApp.PACKAGE, shadowOf(app).nextStartedActivity.component!!.packageName)

        compose.onNodeWithText("申请提现").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "提现申请已提交" }
        // The guide stays open after submitting.
        waitForText("申请提现")

        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("累计收益（元）")
        // Back returns to the tab and the guide's button is gone.
        assertFalse(hasText("申请提现"))
    }

    @Test
    fun failedReloadToastsItsErrorOnceAndKeepsShownTotals() {
        val login = openCommission()
        // The stored session is replaced by one the server rejects, so the next wallet request
        // fails authentication.
        UserAuthManager.saveUserInfo(login.getString("user_id"), login.optString("nickname"), null, "no-such-session")
        val toastsBefore = ShadowToast.shownToastCount()
        compose.onNodeWithText("转链").performClick()
        // Leaving the tab and coming back triggers the reload.
        compose.onNodeWithText("佣金").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        idle(1500)
        // After idling 1.5 s exactly one new toast exists, so the error is not repeated by
        // recomposition or retries.
        assertEquals(toastsBefore + 1, ShadowToast.shownToastCount())
        // The totals from the earlier successful load stay on screen.
        assertTrue(hasText("21.30"))

        // the guide loads its own wallet: error shown, nothing withdrawable
        compose.onNodeWithText("提现指引").performClick()
        // ¥0.00 shows that the guide's own wallet load failed. The count then rises by exactly one
        // more toast, with the same message.
        waitForText("¥0.00")
        idle(1500)
        assertEquals(toastsBefore + 2, ShadowToast.shownToastCount())
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
    }
}

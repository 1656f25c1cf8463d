/*
 * Drives the link-conversion tab of MainActivity end to end. Each test starts from the stored
 * login set up in the @Before method, then types, pastes or copies a JD link and checks what the
 * screen shows, or which activity the buy button starts. start returns only once the 查询返利 button
 * is drawn, so later taps find the tab ready. The clipboard tests copy text and then pause and
 * resume the scenario, because they expect the tab to read the clipboard on resume. The last test
 * calls LinkConversionViewModel.containsJDLink directly, with no screen.
 */
package com.vellanex.damishoppingassistant

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.vellanex.damishoppingassistant.ui.linkconversion.LinkConversionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LinkConversionTest : AppTestSupport() {

    /**
     * The name the server returns for chairLink; waiting for it is the sign that a query came
     * back.
     */
    private val chairName = "京东京造 人体工学椅 电脑椅"
    /**
     * The mobile product form of an item link, one of the four forms containsJDLink accepts.
     */
    private val chairLink = "https://item.m.jd.com/product/100038004353.html"

    @Before
    fun login() {
        storeLogin("wx-code-alice")
    }

    /**
     * Returns the scenario so that the clipboard tests can move it through the lifecycle.
     */
    private fun start(): ActivityScenario<MainActivity> = launch().also { waitForText("查询返利") }

    private fun query(link: String) {
        // hasSetTextAction picks the input field, so the tab must have exactly one editable node,
        // or onNode fails on several matches.
        compose.onNode(hasSetTextAction()).performTextInput(link)
        compose.onNodeWithText("查询返利").performClick()
    }

    private fun copy(text: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", text))

    /**
     * Going from RESUMED to STARTED runs onPause, and the return to RESUMED runs onResume again,
     * where the clipboard is expected to be read.
     */
    private fun pauseAndResume(scenario: ActivityScenario<MainActivity>) {
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /** Lets the clocks, the looper and the IO threads run for a while (for checks that nothing happens). */
    private fun settle(ms: Long = 1_500) {
        // The deadline uses wall-clock time, so the default waits about 1.5 s however far the test
        // clock moves.
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() >= end }
    }

    private fun showChairAndTapBuy() {
        start()
        query(chairLink)
        waitForText(chairName)
        // The button is scrolled into view first, because it can sit below the product card.
        compose.onNodeWithText("去京东购买").performScrollTo().performClick()
    }

    @Test
    fun tabsSwitchBetweenTheThreeScreens() {
        start()
        compose.onNodeWithText("佣金").performClick()
        waitForText("累计收益（元）")
        assertFalse(hasText("查询返利"))
        compose.onNodeWithText("我的").performClick()
        waitForText("退出登录")
        compose.onNodeWithText("转链").performClick()
        waitForText("查询返利")
        assertFalse(hasText("退出登录"))
    }

    @Test
    fun pastedItemLinkShowsNameAndYuanAmounts() {
        start()
        query(chairLink)
        waitForText(chairName)
        // The amounts must agree: 599.00 × 8.0% = 47.92.
        assertTrue(hasText("JD"))
        assertTrue(hasText("¥599.00"))
        assertTrue(hasText("预估返利 ¥47.92"))
        assertTrue(hasText("返利比例 8.0%"))
    }

    @Test
    fun linkUnknownToServerShowsItsMessage() {
        start()
        // A well-formed item link whose id has no rebate: the server's message replaces the
        // product, so no buy button appears.
        query("https://item.jd.com/999999999.html")
        waitForText("该商品暂无返利")
        assertFalse(hasText("去京东购买"))
    }

    @Test
    fun emptyFieldDoesNothing() {
        start()
        compose.onNodeWithText("查询返利").performClick()
        // Gives a stray request time to come back before the checks below.
        settle()
        // Still the button text (no loading spinner), no server message, no product.
        assertTrue(hasText("查询返利"))
        // This is the server's reply to content with no JD link, so its absence shows that no
        // request was sent.
        assertFalse(hasText("未识别到京东商品链接"))
        assertFalse(hasText("去京东购买"))
    }

    @Test
    fun jdLinkOnClipboardIsQueriedOnResume() {
        val scenario = start()
        // A 3.cn short link inside other words: the link is found within the text and resolves to
        // the chair.
        val shared = "好物推荐 https://3.cn/2-Vn8LqW 快来买"
        copy(shared)
        pauseAndResume(scenario)
        waitForText(chairName)
        // The field holds the whole clipboard text, not just the extracted link.
        assertTrue(hasText(shared))
    }

    @Test
    fun sameClipboardIsNotQueriedAgainAfterSuccess() {
        // Copied before launch, so the first resume queries it; after 清空, a second resume must not
        // query the same clip again.
        copy(chairLink)
        val scenario = start()
        waitForText(chairName)
        compose.onNodeWithText("清空").performClick()
        waitUntil { !hasText(chairName) }
        pauseAndResume(scenario)
        settle()
        assertFalse(hasText(chairName))
        assertFalse(hasText(chairLink))
    }

    @Test
    fun buyWithoutJdAppOpensShortUrlInBrowser() {
        showChairAndTapBuy()
        // The buy action starts its activity later, so wait with peek, which leaves the intent in
        // the queue, before nextStartedActivity removes it.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The short_url from the query result, not the product-page link that was typed.
        assertEquals("https://u.jd.com/KxT7pQ2", intent.dataString)
        // With no package set, any app that handles the https link can open it, such as a browser.
        assertNull(intent.`package`)
    }

    @Test
    fun buyWithJdAppInstalledOpensJdAppOnly() {
        val jd = ComponentName("com.jingdong.app.mall", "com.jingdong.app.mall.MainFrameActivity")
        shadowOf(app.packageManager).run {
            // A MAIN/LAUNCHER activity for the JD package makes getLaunchIntentForPackage find it,
            // so the JD app counts as installed.
            addActivityIfNotPresent(jd)
            addIntentFilterForActivity(jd, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        showChairAndTapBuy()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.jingdong.app.mall", intent.`package`)
        assertEquals("https://u.jd.com/KxT7pQ2", intent.dataString)
        settle()
        // Once the JD app is opened, no second activity (a browser fallback) may follow.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun containsJdLinkAcceptsTheFourHttpsFormsOnly() {
        val viewModel = LinkConversionViewModel()
        listOf(
            "https://u.jd.com/KxT7pQ2",
            "看看这个 https://3.cn/2-Vn8LqW?from=share 不错",
            "https://item.jd.com/100012043978.html",
            "https://item.m.jd.com/product/100038004353.html",
        ).forEach { assertTrue(it, viewModel.containsJDLink(it)) }
        // Rejected: empty and blank text, plain http, an item id that is not numeric, another
        // shop's link, and an invite-code text.
        listOf(
            "",
            "   ",
            "http://item.jd.com/100012043978.html",
            "https://item.jd.com/abc.html",
            "https://www.taobao.com/item/1.html",
            "邀请码：AB12CD",
        ).forEach { assertFalse(it, viewModel.containsJDLink(it)) }
    }
}

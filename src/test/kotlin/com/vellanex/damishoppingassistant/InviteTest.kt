/*
 * Tests of the invite flow: the dashboard and copying its share text, the friend records list and
 * its sort options, the rules dialog, and one invitee's contribution timeline with paging. Most
 * tests log in A, walk from the profile tab through openInvite, and compare the screen with server
 * responses fetched through api(), so only seeded values are written out. Two tests host
 * InviteeContributionScreen directly in a bare ComponentActivity to reach invitees chosen by id.
 * One test drives InviteeContributionViewModel with no UI to check its paging state.
 */
package com.vellanex.damishoppingassistant

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.rememberNavController
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.ui.invite.InviteeContributionScreen
import com.vellanex.damishoppingassistant.ui.invite.InviteeContributionViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class InviteTest : AppTestSupport() {

    /**
     * A's invitee whose contribution timeline holds 35 rows, one more page than the first 30.
     */
    private val carolId = "65f1a2b3c4d5e6f708192a42"
    /**
     * A user who is not A's invitee, whose timeline request the server rejects with an error.
     */
    private val frankId = "65f1a2b3c4d5e6f708192a45"

    /**
     * A getter, so each access reads the clipboard of the current test's application.
     */
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Stores the login for the app and returns its session for direct API calls.
     */
    private fun aliceSession(): String = storeLogin("wx-code-alice").getString("session_id")

    /** Profile tab "我的" -> "邀请赚钱", as a user gets there. */
    private fun openInvite(beforeOpening: () -> Unit = {}) {
        launch()
        waitForText("我的")
        // Runs after the app starts but before the invite page loads, so changes to the stored
        // login affect the page's first request.
        beforeOpening()
        compose.onNodeWithText("我的").performClick()
        waitForText("邀请赚钱")
        compose.onNodeWithText("邀请赚钱").performClick()
        // The copy button shows the page is composed, not that data arrived, so tests still wait
        // for values.
        waitForText("复制邀请口令")
    }

    private fun openRecords() {
        compose.onNodeWithText("邀请记录").performClick()
        waitForText("绑定时间")
    }

    private fun friendOrder(): List<String> = listOf("阿杰", "老王", "小红", "小明")
        .sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }

    /**
     * size=100 fetches every row in one call for comparison, unlike the app's 30-row pages.
     */
    private fun timeline(session: String, inviteeId: String): JSONObject =
        api("/api/v1/invite/contribution_timeline?invitee_user_id=$inviteeId&page=1&size=100", session).getJSONObject("data")

    /**
     * created_at is in seconds and is formatted with the same pattern as the rows on screen.
     */
    private fun rowTime(row: JSONObject) =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(row.getLong("created_at") * 1000))

    @Test
    fun dashboardShowsSeededTotalsAndCodeAndCopyPutsShareTextOnClipboard() {
        val summary = api("/api/v1/invite/summary", aliceSession()).getJSONObject("data")
        openInvite()
        waitForText("20.50")
        assertTrue(hasText(summary.getInt("invite_count").toString()))
        // Fen divided by 100 with two decimals, so 1234 fen gives "12.34".
        assertTrue(hasText("%.2f".format(summary.getLong("month_est_invite_reward_fen") / 100.0)))
        assertTrue(hasText("ALICE8"))
        val shareText = "【大咪购物助手】邀请码：ALICE8\n下载安装：\n" + summary.getString("download_url")
        assertTrue(hasText(shareText))

        // performScrollTo brings the button into view before clicking.
        compose.onNodeWithText("复制邀请口令").performScrollTo().performClick()
        assertEquals("已复制邀请口令，快去发给好友吧", ShadowToast.getTextOfLatestToast())
        assertEquals(shareText, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun sessionExpiredAtServerShowsItsMessageZerosEmptyRecordsAndNothingToCopy() {
        aliceSession()
        openInvite(beforeOpening = {
            // The server no longer knows the stored session (it expired while the app was open).
            val user = UserAuthManager.getUserInfo()!!
            UserAuthManager.saveUserInfo(user.userId, user.nickname, null, "expired-" + UUID.randomUUID())
        })
        waitUntil { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        assertTrue(hasText("0.00"))
        // With the load failed, zeros show and no invite code appears.
        assertFalse(hasText("ALICE8"))

        compose.onNodeWithText("复制邀请口令").performScrollTo().performClick()
        assertEquals("暂无可复制内容", ShadowToast.getTextOfLatestToast())
        // Nothing reaches the clipboard when there is no share text.
        assertFalse(clipboard.hasPrimaryClip())

        compose.onNodeWithText("邀请记录").performClick()
        waitForText("暂无邀请记录，快去邀请好友吧")
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun eachSortOrdersTheFriends() {
        aliceSession()
        openInvite()
        openRecords()
        assertEquals(listOf("阿杰", "老王", "小红", "小明"), friendOrder())
        assertTrue(hasText("贡献 ¥12.00"))
        assertTrue(hasText("暂无贡献"))

        compose.onNodeWithText("贡献金额").performClick()
        // waitUntil allows frames for the list to re-sort after the click.
        waitUntil { friendOrder() == listOf("老王", "小明", "小红", "阿杰") }
        compose.onNodeWithText("最近贡献").performClick()
        waitUntil { friendOrder() == listOf("小红", "老王", "小明", "阿杰") }
        compose.onNodeWithText("绑定时间").performClick()
        waitUntil { friendOrder() == listOf("阿杰", "老王", "小红", "小明") }
    }

    @Test
    fun rulesDialogOpensAndClosesAndBackReturnsToProfile() {
        aliceSession()
        openInvite()
        compose.onNodeWithText("规则").performClick()
        waitForText("邀请规则")
        compose.onNodeWithText("知道了").performClick()
        waitUntil { !hasText("邀请规则") }

        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("退出登录")
        assertFalse(hasText("复制邀请口令"))
    }

    @Test
    fun friendOpensContributionPageAndScrollingToTheEndLoadsTheNextPage() {
        val data = timeline(aliceSession(), carolId)
        val rows = data.getJSONArray("list")
        assertEquals(35, rows.length())
        openInvite()
        openRecords()
        // Scrolls the records list until the friend's row exists before clicking it.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(textIs("小红"))
        compose.onNodeWithText("小红").performClick()

        waitForText("累计贡献（元）")
        val bound = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date(data.getJSONObject("invitee").getLong("bound_at") * 1000))
        assertTrue(hasText("小红"))
        assertTrue(hasText("绑定时间 $bound"))
        assertTrue(hasText("3.50"))
        waitForText(rowTime(rows.getJSONObject(0)))
        assertTrue(hasText("+¥0.10"))
        assertTrue(hasText("已结算"))

        // Header + 30 rows; the last row in view asks for page 2.
        val list = compose.onNode(hasScrollToIndexAction())
        // With the header at index 0, index 30 is the last row of page 1, and reaching it requests
        // page 2.
        list.performScrollToIndex(30)
        // Index 35 exists only once page 2's 5 rows are added, so the scroll is retried until it
        // succeeds.
        waitUntil { runCatching { list.performScrollToIndex(35) }.isSuccess }
        waitForText(rowTime(rows.getJSONObject(34)))
        assertFalse(hasText("加载中…"))
        // Nothing follows the 35th row, so there is neither a loading footer nor more rows.
        assertTrue(runCatching { list.performScrollToIndex(36) }.isFailure)

        // Back lands on the records list the friend was picked from, still scrolled to the friend.
        compose.onNodeWithContentDescription("返回").performClick()
        waitUntil { !hasText("累计贡献（元）") }
        // Back leaves the contribution page and shows the records list again.
        assertTrue(hasText("绑定时间", substring = true))
    }

    @Test
    fun pagingLoadsOnePageAtTheBottomAndStopsAtTheServerTotal() {
        aliceSession()
        val vm = InviteeContributionViewModel(app, carolId)
        // The view model starts loading on its own, and the test waits for page 1 of 30 rows.
        waitUntil { !vm.uiState.value.isLoading }
        assertEquals(30, vm.uiState.value.items.size)
        assertTrue(vm.uiState.value.hasMore)

        // This first call leaves isLoadingMore false. The next two calls, the second made while
        // page 2 loads, end with exactly two pages and 35 rows.
        vm.onListAtBottom(29, 31)
        assertFalse(vm.uiState.value.isLoadingMore)
        vm.onListAtBottom(30, 31)
        // The loading footer becomes the last visible item while page 2 is on its way.
        vm.onListAtBottom(31, 32)
        waitUntil { !vm.uiState.value.isLoadingMore }
        assertEquals(35, vm.uiState.value.items.size)
        assertEquals(2, vm.uiState.value.pageLoaded)
        assertFalse(vm.uiState.value.hasMore)

        // With hasMore false, another bottom signal loads nothing and pageLoaded stays 2.
        vm.onListAtBottom(35, 36)
        assertFalse(vm.uiState.value.isLoadingMore)
        assertEquals(2, vm.uiState.value.pageLoaded)
    }

    @Test
    fun timelineOfSomeoneWhoIsNotOnesInviteeShowsTheServerError() {
        aliceSession()
        // A bare activity with its own nav controller lets the screen open for any id without
        // going through MainActivity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { InviteeContributionScreen(rememberNavController(), frankId) }
        // The server's error message replaces the content, so the totals header never appears.
        waitForText("该用户不是你邀请的好友")
        assertFalse(hasText("累计贡献（元）"))
    }

    @Test
    fun twoEntriesWithTheSameTimeAmountAndStatusBothShow() {
        storeLogin("wx-code-admin")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { InviteeContributionScreen(rememberNavController(), "65f1a2b3c4d5e6f708192a3b") }
        waitForText("累计贡献（元）")
        waitForText("+¥1.50")
        // Both rows stay as separate nodes even though their time, amount and status are equal.
        assertEquals(2, compose.onAllNodesWithText("+¥1.50").fetchSemanticsNodes().size)
    }
}

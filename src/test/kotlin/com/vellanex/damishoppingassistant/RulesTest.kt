/*
 * Unit checks, without any screen, for InviteClipboardParser, which pulls an invite code out of
 * clipboard text, and for AppErrorHandler, which turns server messages and exceptions into text
 * for the user. Robolectric supplies the Application whose string resources hold the expected
 * defaults.
 */
package com.vellanex.damishoppingassistant

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.util.InviteClipboardParser
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared rules that the login and error paths rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun inviteCodeIsParsedFromShareTextLabelOrALoneCode() {
        val p = InviteClipboardParser
        // When the text holds two labelled codes, the one on the 【大咪购物助手】 line is returned.
        assertEquals("AB12CD", p.parseInviteCode("随便 邀请码: XY99 \n【大咪购物助手】邀请码：AB12CD\n下载安装："))
        assertEquals("XY99", p.parseInviteCode("好友的邀请码： XY99"))
        assertEquals("AB12CD", p.parseInviteCode("  AB12CD \n\n"))
        // Two lines that could each be a code, a code that is too short, and a link all give null
        // rather than a guess.
        assertNull(p.parseInviteCode("AB12CD\nEF34GH"))
        assertNull(p.parseInviteCode("AB1"))
        assertNull(p.parseInviteCode("https://item.jd.com/100012043978.html"))
    }

    @Test
    fun apiErrorsKeepFriendlyTextAndHideTechnicalText() {
        val default = app.getString(R.string.error_login_failed)
        // Chinese server text is passed through unchanged, even with a colon in it.
        assertEquals("邀请码不存在: 请重试", AppErrorHandler.formatApiError(app, "邀请码不存在: 请重试", R.string.error_login_failed))
        // "HTTP 502", "Out of stock." and null all fall back to the given default resource.
        assertEquals(default, AppErrorHandler.formatApiError(app, "HTTP 502", R.string.error_login_failed))
        assertEquals(default, AppErrorHandler.formatApiError(app, "Out of stock.", R.string.error_login_failed))
        assertEquals(default, AppErrorHandler.formatApiError(app, null, R.string.error_login_failed))
        // Not all English text is hidden: this message is kept as it is.
        assertEquals("Invalid code", AppErrorHandler.formatApiError(app, "Invalid code", R.string.error_login_failed))
        // Exceptions map to resource ids by type, and any other type gives error_unknown.
        assertEquals(R.string.error_network_unavailable, AppErrorHandler.getFriendlyMessageResId(UnknownHostException()))
        assertEquals(R.string.error_network_timeout, AppErrorHandler.getFriendlyMessageResId(SocketTimeoutException()))
        assertEquals(R.string.error_unknown, AppErrorHandler.getFriendlyMessageResId(IllegalStateException()))
    }
}

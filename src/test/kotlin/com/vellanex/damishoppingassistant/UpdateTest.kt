/*
 * Checks the update prompt against the server's version check. installedVersion sets the
 * versionName the app reports, and the reply decides between no dialog, a suggested update with
 * 稍后, and a required one without it. A check comes either on resume or from 检查更新 on the profile
 * tab. One test plays the system download service by hand: it reads the queued request, writes the
 * fetched file to the request's destination, marks the request successful, broadcasts completion
 * and expects an install intent.
 */
package com.vellanex.damishoppingassistant

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTestSupport() {

    private val suggested = "有新版本可用，是否立即更新？"
    private val forced = "当前版本已停止支持，请立即更新以继续使用"

    /** The versionName the app reads from its PackageManager (the server's latest is 1.3.0, min 1.0.0). */
    private fun installedVersion(name: String) {
        // This changes the package info that Robolectric hands out, so call it before the launch
        // or check that should see the value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = name
    }

    private fun openProfile() {
        waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        waitForText("检查更新")
    }

    private fun manualCheck() = compose.onNodeWithText("检查更新").performScrollTo().performClick()

    /** Leaves time for a check (if one was started) to reach the server and come back. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > end }
    }

    private fun ActivityScenario<MainActivity>.resumeAgain() {
        // Dropping to CREATED runs onPause and onStop, and going back to RESUMED runs onStart and
        // onResume, as when the user leaves the app and returns.
        moveToState(Lifecycle.State.CREATED)
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun suggestedUpdateShowsDialogAndLaterHidesIt() {
        // Part by part, 1.2.0 is not below 1.0.0 (2 > 0) but is below 1.3.0 (2 < 3), so the update
        // is suggested, not required.
        installedVersion("1.2.0")
        launch()
        waitForText(suggested)
        assertTrue(hasText("发现新版本 (v1.3.0)"))
        compose.onNodeWithText("稍后").performClick()
        waitUntil { !hasText(suggested) }
    }

    @Test
    fun requiredUpdateShowsForceDialogThatComesBackOnNextStart() {
        // The first part, 0, is below 1, so the version is under the minimum and the update is
        // required.
        installedVersion("0.9.0")
        launch().also { waitForText(forced) }.close()
        // Shown before the new activity resumes (so before any check): the dialog comes from the stored flag alone.
        val next = Robolectric.buildActivity(MainActivity::class.java).create().start().visible()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        // Resuming then runs the real check, which must show the same forced dialog.
        next.resume()
        waitForText(forced)
        // A forced dialog offers no way to postpone.
        assertFalse(hasText("稍后"))
    }

    @Test
    fun manualCheckOnLatestVersionShowsAlreadyLatestToast() {
        // A login is needed to reach the profile tab and its 检查更新 entry.
        storeLogin("wx-code-alice")
        launch()
        openProfile()
        manualCheck()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test
    fun updateClickDownloadsApkAndItsCompletionStartsInstall() {
        installedVersion("1.2.0")
        // Asks the server directly for the download_url that the request must carry.
        val downloadUrl = api("/api/version/check", body = JSONObject().put("current_version", "1.2.0")).getString("download_url")
        launch()
        waitForText(suggested)
        compose.onNodeWithText("立即更新").performClick()

        // The system download service's part: fetch the file, write it to the request's destination, report success.
        val downloadManager = app.getSystemService(DownloadManager::class.java)!!
        // Exactly one download must be queued; its id ties the request to the completion
        // broadcast.
        val id = downloadManager.query(DownloadManager.Query()).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        val request = shadowOf(shadowOf(downloadManager).getRequest(id))
        assertEquals(downloadUrl, request.uri.toString())
        val file = File(request.destination.path!!)
        // The file must go into the app's own external Downloads folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        val bytes = OkHttpClient().newCall(Request.Builder().url(downloadUrl).build()).execute().use { it.body!!.bytes() }
        file.writeBytes(bytes)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast carries the download id, so that the app can match it to its request.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        // The wait passes only once the next started activity is the ACTION_VIEW install intent.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install data must be a FileProvider content URI under the package's fileprovider
        // authority.
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file), install.data)
        // The dialog closes once the install starts.
        waitUntil { !hasText(suggested) }
    }

    @Test
    fun recentCheckSkipsCheckOnResumeUnlessForceUpdatePending() {
        storeLogin("wx-code-alice")
        installedVersion("1.2.0")
        val scenario = launch()
        waitForText(suggested)
        compose.onNodeWithText("稍后").performClick()
        // Checked moments ago: resuming again within 7 days asks nothing, so the dialog stays away.
        scenario.resumeAgain()
        settle()
        assertFalse(hasText(suggested))

        openProfile()
        // With 0.9.0 set, the manual check finds a required update, which the test then expects to
        // stay pending.
        installedVersion("0.9.0")
        manualCheck()
        waitForText(forced)
        // Now a force update is pending: the next resume checks despite the recent check and finds 1.2.0 installed.
        installedVersion("1.2.0")
        scenario.resumeAgain()
        waitForText(suggested)
        // With 1.2.0 back in place, the forced dialog gives way to the suggested one.
        assertFalse(hasText(forced))
    }
}

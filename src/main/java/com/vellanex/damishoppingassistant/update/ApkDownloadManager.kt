/*
 * Fetches an update APK with the system DownloadManager into the app's external Downloads folder,
 * waits for the completion broadcast, and turns the finished file into a FileProvider content uri
 * that installApk hands to the package installer. downloadApk removes any earlier receiver and any
 * same-named file, enqueues the request, and stores its id in downloadId for getDownloadProgress.
 * It then registers a receiver that unregisters itself on the matching broadcast before calling
 * onComplete or onError. downloadId and downloadReceiver are the only shared state, so one
 * download is tracked at a time. unregisterReceiver releases the receiver if the caller leaves
 * before the download finishes.
 */
package com.vellanex.damishoppingassistant.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.vellanex.damishoppingassistant.R
import java.io.File
import timber.log.Timber

/**
 * Downloads the update APK with the system DownloadManager into the app's external
 * Download directory and starts its installation through a FileProvider uri.
 */
class ApkDownloadManager(private val context: Context) {

    private val downloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * -1 means nothing has been enqueued, and getDownloadProgress returns null while it holds. It
     * is never reset after completion, so progress keeps reporting the last download's final
     * counts.
     */
    private var downloadId: Long = -1L
    /**
     * At most one receiver is held, because downloadApk and the receiver itself both call
     * unregisterReceiver before anything else.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    private fun downloadDir(): File? =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    /**
     * The authority is the package name plus ".fileprovider". getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths, and both
     * callers catch that.
     */
    private fun fileUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * Uri of an already downloaded APK, or null if the file is missing or empty
     */
    fun getDownloadedApkUri(fileName: String): Uri? {
        // A null directory, which getExternalFilesDir returns when external storage is
        // unavailable, returns null straight away.
        val file = File(downloadDir() ?: return null, fileName)
        // A zero-length file counts as missing, so an empty file is never offered for install.
        if (!file.exists() || file.length() <= 0L) return null
        return try {
            fileUri(file)
        } catch (e: Exception) {
            Timber.e(e, "getDownloadedApkUri: failed to build uri for $fileName")
            null
        }
    }

    fun downloadApk(
        url: String,
        fileName: String,
        onComplete: (Uri) -> Unit,
        onError: (String) -> Unit
    ) {
        // Drops the receiver of any earlier download, so only the newest download's broadcast is
        // acted on.
        unregisterReceiver()
        try {
            // DownloadManager would otherwise save to a renamed file next to an old partial one
            val dir = downloadDir()
            if (dir != null) {
                val oldFile = File(dir, fileName)
                if (oldFile.exists()) oldFile.delete()
            }

            // setDestinationInExternalFilesDir writes to the same folder that downloadDir()
            // returns. That is why the completion handler and getDownloadedApkUri can rebuild the
            // path from fileName alone.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(context.getString(R.string.app_name))
                .setDescription("正在下载新版本")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)

            // The returned id is captured in the local id for the receiver's filter and also kept
            // in downloadId for progress polling.
            val id = downloadManager.enqueue(request)
            downloadId = id
            Timber.d("downloadApk: enqueued id=$id, url=$url")

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // ACTION_DOWNLOAD_COMPLETE arrives for every download the app started.
                    // Broadcasts with another id, or with no id (which reads as -1), return early
                    // without unregistering or reporting.
                    if (completedId != id) return
                    // Unregistering before the callbacks run means later broadcasts can't reach
                    // this receiver. It also means a callback that starts a new download finds no
                    // stale receiver to clear.
                    unregisterReceiver()

                    // If the query returns null or no row, status stays -1 and falls to the error
                    // branch, with reason shown as 0.
                    var status = -1
                    var reason = 0
                    downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            // For a failed download, COLUMN_REASON holds an HTTP status or a
                            // DownloadManager ERROR_* code, and that value goes into the error
                            // text.
                            reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        }
                    }
                    Timber.d("downloadApk: id=$id finished, status=$status, reason=$reason")

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val file = File(downloadDir(), fileName)
                        try {
                            // Only IllegalArgumentException is turned into onError, which covers
                            // getUriForFile rejecting the path.
                            onComplete(fileUri(file))
                        } catch (e: IllegalArgumentException) {
                            Timber.e(e, "downloadApk: failed to build uri for $file")
                            onError("安装包路径无效")
                        }
                    } else {
                        onError("下载失败（错误码 $reason），请稍后重试")
                    }
                }
            }
            downloadReceiver = receiver
            // The completion broadcast comes from the system download provider, a separate
            // process, so the receiver is registered with the exported flag through ContextCompat.
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED
            )
        } catch (e: Exception) {
            Timber.e(e, "downloadApk: failed to start download")
            // If enqueue or registration threw, this clears a receiver that may already be
            // assigned. unregisterReceiver swallows the IllegalArgumentException raised when the
            // receiver was never registered.
            unregisterReceiver()
            onError("无法开始下载，请稍后重试")
        }
    }

    /**
     * (bytes downloaded, total bytes) of the current download, or null if none
     */
    fun getDownloadProgress(): Pair<Long, Long>? {
        if (downloadId == -1L) return null
        return try {
            downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // total is -1 until the size is known. For example, a 2 MB file half done gives
                // (1048576, 2097152).
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                downloaded to total
            }
        } catch (e: Exception) {
            Timber.e(e, "getDownloadProgress: query failed")
            null
        }
    }

    fun installApk(uri: Uri) {
        Timber.d("installApk: $uri")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content uri. NEW_TASK is needed because
            // context need not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // A failure, such as no activity handling the intent, is only logged, and the caller
            // gets no signal.
            context.startActivity(intent)
        } catch (e: Exception) {
            Timber.e(e, "installApk: failed to start installer")
        }
    }

    fun unregisterReceiver() {
        val receiver = downloadReceiver ?: return
        // The field is cleared before unregistering, so repeat calls return early and a throw
        // leaves no stale reference.
        downloadReceiver = null
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Timber.w(e, "unregisterReceiver: receiver was not registered")
        }
    }

    /**
     * Deletes downloaded update APKs (app_update_v*.apk)
     */
    fun cleanupDownloadedApks() {
        val files = downloadDir()?.listFiles() ?: return
        // Only plain files named like app_update_v12.apk are removed, and other files and folders
        // are left alone. A failed delete is only logged.
        files.filter { it.isFile && it.name.startsWith("app_update_v") && it.name.endsWith(".apk") }
            .forEach { file ->
                val deleted = file.delete()
                Timber.d("cleanupDownloadedApks: ${file.name} deleted=$deleted")
            }
    }
}

package com.vellanex.damishoppingassistant.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.vellanex.damishoppingassistant.R
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.network.VersionCheckService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Manages version checking and update dialog state
 * Integrates with VersionCheckService and ApkDownloadManager
 */
class VersionCheckManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    private val apkDownloadManager = ApkDownloadManager(context)

    // Progress polling job for download progress updates
    private var progressJob: Job? = null

    data class UpdateState(
        val isChecking: Boolean = false,
        val showForceUpdateDialog: Boolean = false,
        val showSuggestedUpdateDialog: Boolean = false,
        val isDownloading: Boolean = false,
        val isDownloaded: Boolean = false,
        val downloadProgress: Float = 0f,
        val currentVersion: String = "",
        val latestVersion: String = "",
        val minSupportedVersion: String = "",
        val releaseNotes: String? = null,
        val downloadUrl: String? = null,
        val errorMessage: String? = null
    )

    var updateState by mutableStateOf(UpdateState())
        private set

    init {
        // Restore force update state from SharedPreferences on init
        val (forceUpdateRequired, cachedLatestVersion, cachedReleaseNotes) = getPersistedForceUpdateInfo()
        if (forceUpdateRequired) {
            val apkFileName = "app_update_v${cachedLatestVersion}.apk"
            val isDownloaded = apkDownloadManager.getDownloadedApkUri(apkFileName) != null
            updateState = updateState.copy(
                showForceUpdateDialog = true,
                isDownloaded = isDownloaded,
                latestVersion = cachedLatestVersion,
                releaseNotes = cachedReleaseNotes
            )
        }
    }

    /**
     * Check for updates
     * @param notifyIfUpToDate Show toast if already on latest version (for manual check)
     */
    fun checkVersion(notifyIfUpToDate: Boolean = false) {
        scope.launch {
            Timber.d("checkVersion: starting...")
            updateState = updateState.copy(isChecking = true, errorMessage = null)

            try {
                val currentVersion = getCurrentAppVersion()
                val result = VersionCheckService.checkVersion(currentVersion)

                withContext(Dispatchers.Main) {
                    if (result.success) {
                        val latestVersion = result.latestVersion ?: ""
                        Timber.d("checkVersion: success, latestVersion=$latestVersion, updateType=${result.updateType}")

                        // Check if downloaded
                        val apkFileName = "app_update_v${latestVersion}.apk"
                        val isDownloaded = apkDownloadManager.getDownloadedApkUri(apkFileName) != null

                        updateState = updateState.copy(
                            isChecking = false,
                            currentVersion = currentVersion,
                            latestVersion = latestVersion,
                            minSupportedVersion = result.minSupportedVersion ?: "",
                            releaseNotes = result.releaseNotes,
                            downloadUrl = result.downloadUrl,
                            isDownloaded = isDownloaded,
                            // A force dialog from an earlier answer or the persisted flag goes once the server no longer requires it
                            showForceUpdateDialog = false
                        )

                        when (result.updateType) {
                            VersionCheckService.UpdateType.REQUIRED -> {
                                Timber.d("checkVersion: force update required")
                                updateState = updateState.copy(showForceUpdateDialog = true)
                                // Persist force update state
                                setForceUpdateFlag(true, result.latestVersion, result.releaseNotes)
                            }
                            VersionCheckService.UpdateType.SUGGESTED -> {
                                // Only show if not recently dismissed
                                if (shouldShowSuggestedUpdate()) {
                                    Timber.d("checkVersion: suggested update available")
                                    updateState = updateState.copy(showSuggestedUpdateDialog = true)
                                }
                                // Clear force update state
                                setForceUpdateFlag(false)
                                // Record check time
                                recordLastCheckTime()
                            }
                            VersionCheckService.UpdateType.NONE -> {
                                Timber.d("checkVersion: no update needed")
                                // Clear force update state
                                setForceUpdateFlag(false)
                                // Record check time
                                recordLastCheckTime()

                                // Show toast if manual check
                                if (notifyIfUpToDate) {
                                    Toast.makeText(context, context.getString(R.string.msg_already_latest_version), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else {
                        Timber.e("checkVersion: failed with error: ${result.errorMessage}")
                        val friendlyMessage = AppErrorHandler.formatApiError(
                            context,
                            result.errorMessage,
                            R.string.error_version_check_failed
                        )
                        updateState = updateState.copy(
                            isChecking = false,
                            errorMessage = friendlyMessage
                        )
                        Toast.makeText(
                            context,
                            friendlyMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "checkVersion: exception occurred")
                withContext(Dispatchers.Main) {
                    val friendlyMessage = AppErrorHandler.getFriendlyMessage(context, e)
                    updateState = updateState.copy(
                        isChecking = false,
                        errorMessage = friendlyMessage
                    )
                    Toast.makeText(
                        context,
                        friendlyMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Record the last check time to avoid frequent checks
     */
    private fun recordLastCheckTime() {
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_check_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Get persisted force update info from SharedPreferences
     * @return Triple of (forceUpdateRequired, cachedLatestVersion, cachedReleaseNotes)
     */
    private fun getPersistedForceUpdateInfo(): Triple<Boolean, String, String> {
        val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
        val forceUpdateRequired = prefs.getBoolean("force_update_required", false)
        val cachedLatestVersion = prefs.getString("force_update_version", "") ?: ""
        val cachedReleaseNotes = prefs.getString("force_update_notes", "") ?: ""
        return Triple(forceUpdateRequired, cachedLatestVersion, cachedReleaseNotes)
    }

    /**
     * Persist force update flag to SharedPreferences
     */
    private fun setForceUpdateFlag(required: Boolean, latestVersion: String? = null, releaseNotes: String? = null) {
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit().apply {
            putBoolean("force_update_required", required)
            putString("force_update_version", latestVersion)
            putString("force_update_notes", releaseNotes)
            apply()
        }
    }

    /**
     * Check if there's a pending force update requirement
     */
    private fun isForceUpdatePending(): Boolean {
        return getPersistedForceUpdateInfo().first
    }

    /**
     * Check for updates with time-based throttling
     * Only checks if it's been more than threshold (default 7 days) since last check
     * However, if previous check required forced update, check immediately regardless of throttling
     * @param intervalHours Minimum hours between checks
     */
    fun checkVersionWithThrottle(intervalHours: Int = 168) { // 168 hours = 7 days
        val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
        val lastCheckTime = prefs.getLong("last_check_time", 0L)
        val currentTime = System.currentTimeMillis()
        val throttleIntervalMs = intervalHours * 60 * 60 * 1000L

        // If force update is pending, check immediately regardless of throttle
        if (isForceUpdatePending()) {
            checkVersion()
            return
        }

        // Check if enough time has passed
        if (lastCheckTime == 0L || (currentTime - lastCheckTime) >= throttleIntervalMs) {
            checkVersion()
        }
    }

    /**
     * Install the already downloaded APK or start download
     */
    fun handleUpdateClick() {
        val fileName = "app_update_v${updateState.latestVersion}.apk"
        val existingApk = apkDownloadManager.getDownloadedApkUri(fileName)

        if (existingApk != null) {
            // APK already downloaded, trigger installation directly
            Timber.d("handleUpdateClick: APK already downloaded, triggering installation")
            apkDownloadManager.installApk(existingApk)
        } else if (!updateState.downloadUrl.isNullOrEmpty()) {
            // Start download
            Timber.d("handleUpdateClick: starting download from ${updateState.downloadUrl}")
            updateState = updateState.copy(isDownloading = true, downloadProgress = 0f)

            // Download with completion and error callbacks
            apkDownloadManager.downloadApk(
                url = updateState.downloadUrl!!,
                fileName = fileName,
                onComplete = { uri ->
                    Timber.d("onDownloadComplete: APK downloaded to $uri")
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            updateState = updateState.copy(
                                isDownloading = false,
                                isDownloaded = true,
                                downloadProgress = 1f
                            )
                            // Stop progress polling
                            stopProgressPolling()
                            // Keep the force update dialog visible
                            if (!updateState.showForceUpdateDialog) {
                                hideAllDialogs()
                            }
                            // Start installation process
                            apkDownloadManager.installApk(uri)
                        }
                    }
                },
                onError = { error ->
                    Timber.e("onDownloadFailed: $error")
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            updateState = updateState.copy(
                                isDownloading = false,
                                isDownloaded = false
                            )
                            // Stop progress polling
                            stopProgressPolling()
                            val friendlyMessage = AppErrorHandler.formatApiError(
                                context,
                                error,
                                R.string.error_download_failed
                            )
                            Toast.makeText(
                                context,
                                friendlyMessage,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            )
            // Start progress polling
            startProgressPolling()
        } else {
            Timber.e("handleUpdateClick: invalid download URL")
            Toast.makeText(
                context,
                context.getString(R.string.error_invalid_download_url),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Start polling for download progress updates
     * Polls every 500ms until download completes
     */
    private fun startProgressPolling() {
        progressJob?.cancel()
        progressJob = scope.launch(Dispatchers.IO) {
            while (updateState.isDownloading) {
                val progress = apkDownloadManager.getDownloadProgress()
                if (progress != null) {
                    val (downloaded, total) = progress
                    if (total > 0) {
                        val progressValue = downloaded.toFloat() / total.toFloat()
                        withContext(Dispatchers.Main) {
                            if (updateState.downloadProgress != progressValue) {
                                updateState = updateState.copy(downloadProgress = progressValue)
                            }
                        }
                    }
                }
                delay(500) // Poll every 500ms
            }
        }
    }

    /**
     * Stop progress polling
     */
    private fun stopProgressPolling() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Handle "Later" button click
     */
    fun handleLaterClick() {
        hideAllDialogs()
        // Record dismiss time for suggested updates
        markSuggestedUpdateDismissed()
    }

    /**
     * Hide all dialogs
     */
    fun hideAllDialogs() {
        updateState = updateState.copy(
            showForceUpdateDialog = false,
            showSuggestedUpdateDialog = false
        )
    }

    /**
     * Get current app version from package manager
     */
    private fun getCurrentAppVersion(): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
            }
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * Check if should show suggested update (instance method)
     * Note: Updates available on app launch will always show
     */
    private fun shouldShowSuggestedUpdate(): Boolean {
        // Always show available updates; checking itself is throttled via checkVersionWithThrottle()
        return true
    }

    companion object {
        /**
         * Check if should show suggested update (static method for checking logic)
         * Reminds user again after the cooldown (default 3 days) if they chose "Later"
         */
        fun shouldShowSuggestedUpdate(context: Context, cooldownDays: Int = 3): Boolean {
            val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
            val lastDismissedTime = prefs.getLong("last_dismissed_time", 0L)

            if (lastDismissedTime == 0L) return true

            val timeSinceDismiss = System.currentTimeMillis() - lastDismissedTime
            return timeSinceDismiss > (cooldownDays * 24 * 60 * 60 * 1000L)
        }

        /**
         * Clear all update-related SharedPreferences
         */
        fun clearUpdatePreferences(context: Context) {
            context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    /**
     * Mark suggested update as dismissed
     */
    private fun markSuggestedUpdateDismissed() {
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_dismissed_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        apkDownloadManager.unregisterReceiver()
        // Clean up cached APK files
        scope.launch {
            apkDownloadManager.cleanupDownloadedApks()
        }
    }
}

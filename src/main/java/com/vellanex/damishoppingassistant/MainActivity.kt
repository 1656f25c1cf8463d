/*
 * Hosts the Compose UI for the app. onCreate sets up the WeChat and user-auth managers and builds
 * a VersionCheckManager bound to the activity's lifecycleScope, then hands that manager to
 * ShoppingAssistantApp. ShoppingAssistantApp shows a splash while a one-time effect checks the
 * saved login against the server, then starts AppNavigation on "main" or "login". Update dialogs
 * are driven by the manager's updateState. The activity's later callbacks each touch one piece:
 * onResume runs a throttled version check, onDestroy cleans up the manager, and onNewIntent passes
 * intents to the WeChat handler.
 */
package com.vellanex.damishoppingassistant

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.navigation.AppNavigation
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.network.AuthService
import com.vellanex.damishoppingassistant.ui.components.ForceUpdateDialog
import com.vellanex.damishoppingassistant.ui.components.SuggestedUpdateDialog
import com.vellanex.damishoppingassistant.ui.splash.SplashScreen
import com.vellanex.damishoppingassistant.ui.theme.DamishoppingassistantTheme
import com.vellanex.damishoppingassistant.update.VersionCheckManager
import com.vellanex.damishoppingassistant.wechat.WeChatApiManager
import kotlinx.coroutines.delay
import timber.log.Timber

class MainActivity : ComponentActivity() {
    
    /**
     * Needs the activity context and lifecycleScope, so it is created in onCreate; onResume and
     * onDestroy check isInitialized before using it.
     */
    private lateinit var versionCheckManager: VersionCheckManager
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Timber.d("MainActivity onCreate")
        
        // 初始化 WeChatApiManager
        WeChatApiManager.initialize(this)
        
        // 初始化 UserAuthManager
        UserAuthManager.initialize(this)
        
        // 初始化版本检查管理器
        versionCheckManager = VersionCheckManager(this, lifecycleScope)
        
        // Both managers and versionCheckManager are ready before setContent, so the first
        // composition can read updateState and call into the auth manager.
        enableEdgeToEdge()
        setContent {
            DamishoppingassistantTheme {
                ShoppingAssistantApp(versionCheckManager)
            }
        }
    }
    
    /**
     * Only intents delivered to an already running instance arrive here; the intent that creates
     * the activity goes through onCreate, which does not pass it to WeChatApiManager.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 处理微信授权回调
        WeChatApiManager.handleWeChatResponse(intent)
    }
    
    override fun onResume() {
        super.onResume()
        // 每次回到前台时检查版本（受间隔控制）
        if (::versionCheckManager.isInitialized) {
            versionCheckManager.checkVersionWithThrottle()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 清理版本检查管理器
        if (::versionCheckManager.isInitialized) {
            versionCheckManager.cleanup()
        }
    }
}

/**
 * Takes the manager from the activity rather than creating one, so dialog state and update clicks
 * share the instance that onResume and onDestroy use.
 */
@Composable
fun ShoppingAssistantApp(versionCheckManager: VersionCheckManager) {
    val context = LocalContext.current
    val navController = rememberNavController()
    
    // 使用 remember 保存登录检查状态与起始页
    var isCheckingAuth by remember { mutableStateOf(true) }
    // "login" is the default, so any branch of the check below that does not confirm a session
    // leaves the user on the login screen.
    var startDestination by remember { mutableStateOf("login") }
    
    // 获取版本检查状态
    val updateState = versionCheckManager.updateState
    
    // 检查登录状态
    LaunchedEffect(Unit) {
        // 等待500ms
        delay(500)
        
        // Keyed on Unit, so the check runs when the composable first enters composition and not on
        // recomposition. For example, a saved user whose session the server rejects has their
        // login info cleared, gets a toast, and starts on "login".
        if (UserAuthManager.isLoggedIn()) {
            val userInfo = UserAuthManager.getUserInfo()
            if (userInfo != null) {
                // A failed validation call is handled like an expired session: the stored login is
                // cleared rather than kept for a retry.
                try {
                    // 验证会话有效性
                    val isSessionValid = AuthService.validateSession(userInfo.sessionId)
                    Timber.d("Session validation result for user ${userInfo.nickname}: $isSessionValid")
                    
                    if (isSessionValid) {
                        // 会话有效，跳转到主页
                        startDestination = "main"
                    } else {
                        // 会话无效，清除已保存的登录信息
                        Timber.w("Session expired for user ${userInfo.nickname}")
                        UserAuthManager.clearLoginInfo()
                        startDestination = "login"
                        Toast.makeText(
                            context, 
                            context.getString(R.string.error_session_expired), 
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    // 会话验证出错，清除登录状态并跳转到登录页
                    Timber.e(e, "Error validating session for user ${userInfo.nickname}")
                    UserAuthManager.clearLoginInfo()
                    startDestination = "login"
                    val friendlyMessage = AppErrorHandler.getFriendlyMessage(context, e)
                    Toast.makeText(context, friendlyMessage, Toast.LENGTH_SHORT).show()
                }
            } else {
                // 用户信息为空，跳转到登录页
                startDestination = "login"
            }
        } else {
            // 未登录，直接跳转到登录页
            startDestination = "login"
        }
        
        // Reached after every branch above, including the catch, and swaps the splash for
        // navigation.
        isCheckingAuth = false
    }
    
    // 显示版本更新对话框
    // 强制更新弹窗
    if (updateState.showForceUpdateDialog) {
        // Shown whether or not the auth check has finished, so it can appear over the splash; it
        // offers only the update action.
        ForceUpdateDialog(
            isVisible = true,
            versionName = "发现新版本 (v${updateState.latestVersion})",
            updateMessage = "当前版本已停止支持，请立即更新以继续使用",
            releaseNotes = updateState.releaseNotes,
            isDownloading = updateState.isDownloading,
            isDownloaded = updateState.isDownloaded,
            downloadProgress = updateState.downloadProgress,
            onUpdateClick = { versionCheckManager.handleUpdateClick() }
        )
    }
    
    // 建议更新弹窗
    if (updateState.showSuggestedUpdateDialog) {
        // Same content as the forced dialog, plus a later action that the manager handles.
        SuggestedUpdateDialog(
            isVisible = true,
            versionName = "发现新版本 (v${updateState.latestVersion})",
            updateMessage = "有新版本可用，是否立即更新？",
            releaseNotes = updateState.releaseNotes,
            isDownloading = updateState.isDownloading,
            isDownloaded = updateState.isDownloaded,
            downloadProgress = updateState.downloadProgress,
            onUpdateClick = { versionCheckManager.handleUpdateClick() },
            onLaterClick = { versionCheckManager.handleLaterClick() }
        )
    }
    
    // AppNavigation's isLoggedIn is true only when the session check chose "main".
    if (isCheckingAuth) {
        // 显示启动画面
        SplashScreen()
    } else {
        // 显示主导航
        AppNavigation(
            navController = navController, 
            startDestination = startDestination,
            isLoggedIn = startDestination == "main",
            versionCheckManager = versionCheckManager
        )
    }
}

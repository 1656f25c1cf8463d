/*
 * Renders the login screen and wires it to the login view model: the invite code and login state
 * are collected as Compose state, the invite code is pre-filled from the clipboard once, and each
 * login result is turned into toasts and navigation. On success it shows a toast based on the
 * invite-binding status, navigates to "main", and then resets the login state. While the state is
 * Loading, a loading dialog covers the screen.
 */
package com.vellanex.damishoppingassistant.ui.login

import android.app.Application
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.vellanex.damishoppingassistant.config.AppConfig
import com.vellanex.damishoppingassistant.ui.components.LoadingDialog
import com.vellanex.damishoppingassistant.ui.webview.WebViewActivity

/**
 * 登录页面
 */
@Composable
fun LoginPage(
    navController: NavController,
    loginViewModel: LoginViewModel = viewModel(
        factory = AppViewModelFactory(LocalContext.current.applicationContext as Application)
    )
) {
    // Each emission of the flow recomposes the page, and the value also keys the second
    // LaunchedEffect below.
    val loginState by loginViewModel.loginState.collectAsState()
    val inviteCodeInput by loginViewModel.inviteCode.collectAsState()
    val context = LocalContext.current

    // 首次进入时尝试从剪贴板填充邀请码
    LaunchedEffect(Unit) {
        // The Unit key runs this only once while the page stays in composition, and the toast
        // shows only when the call reports it filled the field.
        val filledFromClipboard = loginViewModel.fillInviteFromClipboardIfEmpty()
        if (filledFromClipboard) {
            Toast.makeText(context, "已从剪贴板识别邀请码", Toast.LENGTH_SHORT).show()
        }
    }

    // 监听登录状态变化
    LaunchedEffect(loginState) {
        when (val s = loginState) {
            is LoginState.Success -> {
                // Status strings are matched literally, and any other value, including null, shows
                // no toast but still navigates.
                when (s.inviteBindStatus) {
                    "bound" -> {
                        Toast.makeText(context, "邀请关系已绑定", Toast.LENGTH_SHORT).show()
                    }
                    "skipped_already_bound" -> {
                        Toast.makeText(context, "已绑定过邀请人", Toast.LENGTH_SHORT).show()
                    }
                    "failed_invalid_code" -> {
                        // A failed invite binding still counts as a successful login, so the page
                        // notifies only if a non-blank message exists and then continues to
                        // navigate.
                        if (!s.inviteBindMessage.isNullOrBlank()) {
                            Toast.makeText(context, s.inviteBindMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                    else -> {}
                }
                // Popping "login" inclusively removes it from the back stack, so pressing back
                // from main does not return here.
                navController.navigate("main") {
                    popUpTo("login") { inclusive = true }
                }
                loginViewModel.resetLoginState()
            }
            is LoginState.Error -> {
                Toast.makeText(context, s.message, Toast.LENGTH_SHORT).show()
                loginViewModel.resetLoginState()
            }
            else -> {}
        }
    }

    WeChatLoginScreen(
        inviteCode = inviteCodeInput,
        onInviteCodeChange = { loginViewModel.setInviteCode(it) },
        onWeChatLoginClick = {
            // 调用ViewModel中的登录逻辑
            loginViewModel.performWeChatLogin()
        },
        onViewTermsClick = {
            // 打开用户协议WebView页面
            val intent = Intent(context, WebViewActivity::class.java).apply {
                // Each document page passes its address and title to the same web view activity
                // through these two extra keys.
                putExtra("url", AppConfig.TERMS_URL)
                putExtra("title", "用户协议")
            }
            context.startActivity(intent)
        },
        onViewPrivacyClick = {
            // 打开隐私政策WebView页面
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("url", AppConfig.PRIVACY_URL)
                putExtra("title", "隐私政策")
            }
            context.startActivity(intent)
        }
    )
    // The dialog is driven only by the Loading state, so leaving that state hides it.
    LoadingDialog(
        visible = loginState is LoginState.Loading, message = "微信登录中...", description = "正在获取授权信息"
    )
}

/**
 * The preview uses the stateless screen with no-op callbacks, so no view model or NavController is
 * needed.
 */
@Preview
@Composable
fun LoginPagePreview() {
    WeChatLoginScreen(
        onWeChatLoginClick = {},
        onViewTermsClick = {},
        onViewPrivacyClick = {}
    )
}

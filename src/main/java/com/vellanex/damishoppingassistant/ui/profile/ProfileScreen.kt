/*
 * Shows the profile page: a header with an initial-letter avatar, nickname and ID, a menu block, a
 * user list for super admins, a logout button, and an invite-code dialog. All data comes from
 * ProfileViewModel's uiState flow. The composable itself remembers only whether the dialog is open
 * and the code typed into it. Each MessageToast gets a callback that clears its message in the
 * view model. When isLoggedOut becomes true, the user is sent to the login route with main removed
 * from the back stack.
 */
package com.vellanex.damishoppingassistant.ui.profile

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.vellanex.damishoppingassistant.ui.components.MessageToast
import com.vellanex.damishoppingassistant.ui.login.AppViewModelFactory
import com.vellanex.damishoppingassistant.ui.theme.appOrange
import com.vellanex.damishoppingassistant.update.VersionCheckManager

/** 个人中心 */
@Composable
fun ProfileScreen(
    navController: NavController,
    versionCheckManager: VersionCheckManager?,
    viewModel: ProfileViewModel = viewModel(
        factory = AppViewModelFactory(LocalContext.current.applicationContext as Application)
    )
) {
    // Passed to ProfileMenuSection, which gets the Android context rather than the navigation
    // controller.
    val context = LocalContext.current
    // collectAsState returns a State, not a delegated value. Later code therefore reads
    // uiState.value and passes the State itself to helpers that read it on their own.
    val uiState = viewModel.uiState.collectAsState()
    // Plain remember rather than rememberSaveable, so whether the dialog is open and the typed
    // code are lost on a configuration change or when the profile tab is left.
    val showInviteBindDialog = remember { mutableStateOf(false) }
    val inviteCodeInput = remember { mutableStateOf("") }

    MessageToast(uiState.value.errorMessage) { viewModel.clearError() }
    // This callback also closes the dialog, so setting inviteBindToast ends the dialog once
    // MessageToast calls back.
    MessageToast(uiState.value.inviteBindToast) {
        viewModel.consumeInviteBindToast()
        showInviteBindDialog.value = false
    }

    // Keyed on isLoggedOut, so the effect restarts whenever the flag changes; the inner check
    // skips runs where it is false. popUpTo main with inclusive removes main, so pressing back
    // cannot return to the logged-out screens.
    LaunchedEffect(uiState.value.isLoggedOut) {
        if (uiState.value.isLoggedOut) {
            navController.navigate("login") {
                popUpTo("main") { inclusive = true }
            }
        }
    }

    val userInfo = uiState.value.userInfo
    // orEmpty lets the header render blank text while userInfo is null.
    val nickname = userInfo?.nickname.orEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
            .verticalScroll(rememberScrollState())
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(appOrange, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) shows the first character, for example 小 for 小明. An empty nickname
                // leaves the avatar circle empty.
                Text(
                    text = nickname.take(1),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    text = nickname,
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(4.dp))
                // With no userInfo, this reads "ID: ".
                Text(
                    text = "ID: ${userInfo?.userId.orEmpty()}",
                    color = Color(0xFF999999),
                    fontSize = 13.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Column(modifier = Modifier.background(Color.White)) {
            // Binding is offered only to a logged-in user who has no inviter yet.
            if (userInfo != null && userInfo.sessionId.isNotBlank() && !userInfo.hasInviter()) {
                // Any earlier bind error is cleared before the dialog opens, so it does not show
                // the message from the last attempt.
                ProfileMenuItem("绑定邀请码") {
                    viewModel.clearInviteBindError()
                    showInviteBindDialog.value = true
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFF0F0F0))
            }
            // The item is built with a callback that navigates to invite_earn, and its invoke is
            // then called through with.
            with(ProfileInviteItem { navController.navigate("invite_earn") }) { invoke() }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFF0F0F0))
            // versionCheckManager may be null and is passed through unchanged; the item itself
            // decides how to handle null.
            with(ProfileVersionCheckItem(versionCheckManager)) { invoke() }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFF0F0F0))
            ProfileMenuSection(context)
        }

        // The admin block appears only when uiState reports isSuperAdmin. The list gets the whole
        // State and the view model, so it can read updates itself and call into the view model.
        if (uiState.value.isSuperAdmin) {
            Spacer(modifier = Modifier.height(12.dp))
            Column(modifier = Modifier.background(Color.White)) {
                with(ProfileUserList(uiState, viewModel)) { invoke() }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
        // Logout only calls the view model. Navigation happens in the LaunchedEffect above, once
        // isLoggedOut becomes true.
        OutlinedButton(
            onClick = { viewModel.logout() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            Text("退出登录", color = Color(0xFF666666), fontSize = 15.sp)
        }
        Spacer(modifier = Modifier.height(24.dp))
    }

    if (showInviteBindDialog.value) {
        // Tapping outside the dialog or pressing back is ignored while inviteBindLoading is true.
        // The cancel button gets the visibility flag and the same State and applies its own
        // handling.
        AlertDialog(
            onDismissRequest = {
                if (!uiState.value.inviteBindLoading) showInviteBindDialog.value = false
            },
            title = { Text("绑定邀请码") },
            text = {
                Column {
                    // The same inviteCodeInput State goes to both the field and the confirm
                    // button, so both see the same typed code.
                    InviteCodeField(inviteCodeInput, uiState)
                    // Copied into a local val so the null check smart-casts it for the Text below.
                    val inviteBindError = uiState.value.inviteBindError
                    if (inviteBindError != null) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = inviteBindError,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp
                        )
                    }
                }
            },
            confirmButton = { InviteBindConfirmButton(viewModel, inviteCodeInput, uiState) },
            dismissButton = { InviteBindCancelButton(showInviteBindDialog, uiState) }
        )
    }
}

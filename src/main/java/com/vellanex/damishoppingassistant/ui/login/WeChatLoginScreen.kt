/*
 * Lays out the login page as one vertically centred column: an image, the app name, an optional
 * invite-code field, the WeChat login button, and links to the terms and the privacy policy. The
 * composable is stateless. The invite code is held by the caller, comes in through inviteCode and
 * goes back out through onInviteCodeChange. Every button only calls a callback, so all login,
 * navigation and validation work happens in the caller.
 */
package com.vellanex.damishoppingassistant.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.R

/** 微信登录界面：登录图、邀请码输入、微信登录按钮与协议链接 */
@Composable
fun WeChatLoginScreen(
    inviteCode: String = "",
    onInviteCodeChange: (String) -> Unit = {},
    onWeChatLoginClick: () -> Unit,
    onViewTermsClick: () -> Unit,
    onViewPrivacyClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description gives screen readers a label for the login image.
        Image(
            painter = painterResource(R.drawable.icon_login_page),
            contentDescription = "登录",
            modifier = Modifier.size(160.dp),
        )
        // The title comes from the app_name resource, so renaming the app changes it here without
        // touching this code.
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.padding(top = 16.dp),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333),
        )
        Spacer(modifier = Modifier.height(32.dp))
        // With the default onInviteCodeChange, typed text is dropped and the field keeps showing
        // inviteCode. A caller therefore has to supply both parameters for typing to work.
        OutlinedTextField(
            value = inviteCode,
            onValueChange = onInviteCodeChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("邀请码（选填）") },
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The click handler takes no arguments and does not read inviteCode, so the caller must
        // pair the login with the code it holds itself.
        Button(
            onClick = onWeChatLoginClick,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
        ) {
            Text("微信一键登录", fontSize = 16.sp, color = Color.White)
        }
        // The terms and privacy links are separate TextButtons between plain text pieces, so only
        // the bracketed titles can be tapped.
        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("登录即同意", fontSize = 12.sp, color = Color(0xFF999999))
            TextButton(onClick = onViewTermsClick) { Text("《用户协议》", fontSize = 12.sp) }
            Text("和", fontSize = 12.sp, color = Color(0xFF999999))
            TextButton(onClick = onViewPrivacyClick) { Text("《隐私政策》", fontSize = 12.sp) }
        }
    }
}

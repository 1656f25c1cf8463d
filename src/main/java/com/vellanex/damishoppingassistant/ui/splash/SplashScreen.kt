/*
 * Draws a static, centred logo with the app name beneath it. It reads no state and takes no
 * parameters, so deciding when to leave this screen is entirely up to the caller.
 */
package com.vellanex.damishoppingassistant.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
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

/** 启动画面：登录检查期间显示 */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo is fixed at 96dp, smaller than the 160dp image on the login page.
        Image(
            painter = painterResource(R.drawable.logo_orange_background),
            contentDescription = "Logo",
            modifier = Modifier.size(96.dp),
        )
        // Same name resource, size, weight, colour and top padding as the login page title, so the
        // two screens show the name the same way.
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.padding(top = 16.dp),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333),
        )
    }
}

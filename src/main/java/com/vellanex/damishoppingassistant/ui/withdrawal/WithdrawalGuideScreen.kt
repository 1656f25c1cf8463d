/*
 * Shows the withdrawal page: the withdrawable amount, a steps card with a button that tries to
 * open WeChat, and a button that submits a withdrawal. The wallet is refreshed once when the
 * screen enters composition, and every value shown comes from the view model's uiState flow. Load
 * errors and withdrawal outcome messages are shown through MessageToast, each with a callback that
 * resets the matching state in the view model. The submit button is disabled and shows a spinner
 * while withdrawalState is Loading.
 */
package com.vellanex.damishoppingassistant.ui.withdrawal

import android.app.Application
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vellanex.damishoppingassistant.R
import com.vellanex.damishoppingassistant.ui.components.MessageToast
import com.vellanex.damishoppingassistant.ui.login.AppViewModelFactory
import com.vellanex.damishoppingassistant.ui.theme.appOrange
import com.vellanex.damishoppingassistant.wechat.WeChatApiManager

/** 提现指引：可提现金额、提现步骤与提现申请 */
@Composable
fun WithdrawalGuideScreen(
    onBack: () -> Unit,
    viewModel: WithdrawalGuideViewModel = viewModel(
        factory = AppViewModelFactory(LocalContext.current.applicationContext as Application)
    )
) {
    // Delegated with by, so uiState here is always the latest value and every emission recomposes
    // the screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so the refresh runs once each time the screen enters composition and not on
    // recomposition; leaving and coming back runs it again.
    LaunchedEffect(Unit) {
        viewModel.refreshWallet()
    }

    // consumeLoadError is the toast's callback, so the same load error is not shown again after it
    // has been consumed.
    MessageToast(uiState.loadError) { viewModel.consumeLoadError() }
    // Only Success and Error carry a message. Any other state, including Loading, maps to null, so
    // no outcome toast is shown for it.
    val withdrawalMessage = when (val state = uiState.withdrawalState) {
        is WithdrawalGuideState.Success -> state.message
        is WithdrawalGuideState.Error -> state.message
        else -> null
    }
    // Success and error messages share one toast, and resetWithdrawalState is the callback for
    // both.
    MessageToast(withdrawalMessage) { viewModel.resetWithdrawalState() }

    // Worked out again on every recomposition rather than stored, so the submit button re-enables
    // as soon as the state leaves Loading.
    val isSubmitting = uiState.withdrawalState == WithdrawalGuideState.Loading

    // In the body, the background is drawn before the scaffold padding. The scaffold padding is
    // applied outside the scroll and the 16dp padding inside it, so content stays clear of the top
    // bar and the 16dp margin scrolls with the content.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("提现指引") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color(0xFFF5F6F8),
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F6F8))
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "可提现金额", color = Color(0xFF666666), fontSize = 13.sp)
                    // The amount is formatted as it is, with two decimals and no division, for
                    // example 12.5 shows as ¥12.50. %.2f needs a floating-point or decimal value
                    // here.
                    Text(
                        text = "¥%.2f".format(uiState.withdrawableAmount),
                        modifier = Modifier.padding(top = 4.dp),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        color = appOrange,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon has no description because the headline next to it carries the
                        // meaning.
                        Icon(
                            painter = painterResource(R.drawable.ic_info),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = appOrange,
                        )
                        Text(
                            text = stringResource(R.string.withdrawal_steps_headline),
                            modifier = Modifier.padding(start = 8.dp),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF333333),
                        )
                    }
                    Text(
                        text = stringResource(R.string.withdrawal_rule_new_user_value),
                        modifier = Modifier.padding(top = 10.dp),
                        fontSize = 13.sp,
                        color = Color(0xFF666666),
                    )
                    // A false result from launchWeChatApp shows a short toast with the
                    // not-installed string; a true result does nothing more here.
                    OutlinedButton(
                        onClick = {
                            if (!WeChatApiManager.launchWeChatApp(context)) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.error_wechat_not_installed),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.withdrawal_action_open_wechat_search_mp),
                            color = appOrange,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            // performWithdrawal is called with no arguments, so the view model decides what to
            // submit. Taps are ignored while isSubmitting is true.
            Button(
                onClick = { viewModel.performWithdrawal() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = appOrange),
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(text = "申请提现", color = Color.White, fontSize = 15.sp)
                }
            }
        }
    }
}

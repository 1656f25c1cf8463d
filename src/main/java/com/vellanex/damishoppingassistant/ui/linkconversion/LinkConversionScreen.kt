/*
 * Lets the user paste or type a product link, ask the view model for its rebate, and then open the
 * returned short link in the JD app. On every resume, the clipboard's first item is read on the
 * main looper and handed to checkClipboard, so coming back to the app gives the view model the
 * current clipboard text. The link, loading flag, error and product fields are all read from the
 * view model. The buttons only forward clicks to it, so no link or result data is kept in the
 * composable. Money fields are divided by 100 and shown with two decimals.
 */
package com.vellanex.damishoppingassistant.ui.linkconversion

import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.kepler.jd.login.KeplerApiManager
import com.vellanex.damishoppingassistant.ui.theme.appOrange

/** 转链：粘贴京东商品链接，查询返利 */
@Composable
fun LinkConversionScreen(viewModel: LinkConversionViewModel = viewModel()) {
    // The observer and the buy button both capture this composition context, so the clipboard
    // service and openJdApp use the hosting screen's context.
    val context = LocalContext.current
    // Keying the effect on this owner means the observer is set up again if a different lifecycle
    // owner takes over.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Every resume reads the clipboard and hands its text to the view model.
    DisposableEffect(lifecycleOwner) {
        // The read is posted to the main looper so it runs after the ON_RESUME dispatch has
        // returned, not inside it. The handler is also passed to the disposal result below.
        val handler = Handler(Looper.getMainLooper())
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                handler.post {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = clipboard.primaryClip
                    // A missing clip or one with no items gives an empty string. checkClipboard is
                    // therefore called on every resume, for example with "" after the clipboard
                    // has been cleared.
                    val text = if (clip != null && clip.itemCount > 0) {
                        // coerceToText turns non-text items, such as a URI or an intent, into
                        // text, so the view model gets a string for any first item.
                        clip.getItemAt(0).coerceToText(context).toString()
                    } else {
                        ""
                    }
                    // This runs on the main thread because of the post above, so the view model
                    // can update Compose state directly from here.
                    viewModel.checkClipboard(text)
                }
            }
        }
        // Adding an observer to a lifecycle that is already resumed replays events up to the
        // current state, so ON_RESUME also fires for the first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of the effect, this is the result Compose disposes when the
        // screen leaves composition or lifecycleOwner changes.
        ClipboardDisposable(lifecycleOwner, observer, handler)
    }

    // Scroll comes before padding, so the 16dp padding is part of the scrolling content rather
    // than a fixed frame around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Each keystroke goes through onLinkTextChange and the field redraws from linkText, so the
        // view model decides what text is actually shown.
        OutlinedTextField(
            value = viewModel.linkText,
            onValueChange = { viewModel.onLinkTextChange(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("粘贴京东商品链接") }
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The button is disabled while isLoading is true, so a second tap cannot start another
            // query until the view model clears the flag. In the same state, a spinner replaces
            // the label.
            Button(
                onClick = { viewModel.queryCommission() },
                modifier = Modifier.weight(1f),
                enabled = !viewModel.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = appOrange)
            ) {
                if (viewModel.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("查询返利")
                }
            }
            // Clearing stays enabled even while isLoading is true.
            OutlinedButton(
                onClick = { viewModel.onClearLink() },
                modifier = Modifier.weight(1f)
            ) {
                Text("清空")
            }
        }

        // The value is copied into a local val so the null check can smart-cast it; a read of a
        // view model property cannot be smart-cast.
        val errorMessage = viewModel.errorMessage
        if (errorMessage != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp
            )
        }

        // The whole result card depends on showProductInfo, and the product fields are read only
        // when it is true.
        if (viewModel.showProductInfo) {
            Spacer(modifier = Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = viewModel.productPlatform,
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        // No image loader is bundled, so the picture is a plain placeholder.
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .background(Color(0xFFF0F0F0), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("商品图", color = Color(0xFF999999), fontSize = 12.sp)
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(
                                text = viewModel.productName,
                                color = Color(0xFF333333),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The server sends amounts in fen.
                            Text(
                                text = "¥%.2f".format(viewModel.productPrice / 100.0),
                                color = Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // This uses the same scaling as the price: an estRebateAmount of 1234 shows as
                    // 预估返利 ¥12.34. format uses the default locale, so the decimal separator
                    // follows the device settings.
                    Text(
                        text = "预估返利 ¥%.2f".format(viewModel.estRebateAmount / 100.0),
                        color = appOrange,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // rebateRate is inserted as it is, with no formatting, so any percent sign or
                    // scaling must already be in the view model's value.
                    Text(
                        text = "返利比例 ${viewModel.rebateRate}",
                        color = Color(0xFF666666),
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // openJdApp gets the context and the shortUrl as read at click time, plus a
                    // listener built from that same URL and context.
                    Button(
                        onClick = {
                            KeplerApiManager.openJdApp(
                                context,
                                viewModel.shortUrl,
                                OpenAppActionListener(viewModel.shortUrl, context)
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = appOrange)
                    ) {
                        Text("去京东购买")
                    }
                }
            }
        }
    }
}

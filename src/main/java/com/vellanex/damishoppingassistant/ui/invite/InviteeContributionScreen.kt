/*
 * Shows one bound invitee's contribution history as a header card with name, binding date and
 * total contributed amount, followed by a timeline of individual entries. The screen obtains a
 * view model keyed by the invitee id, collects its UI state, and picks a spinner, a centered
 * message or the list from that state. The scroll position flows back to the view model through
 * onListAtBottom so it can fetch further rows. Errors that arrive once rows exist go to a toast
 * instead of replacing the list. Amounts arrive in fen and are shown in yuan with two decimals.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.vellanex.damishoppingassistant.ui.components.MessageToast
import com.vellanex.damishoppingassistant.ui.theme.appOrange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged

/** 已绑定好友贡献明细 */
@Composable
fun InviteeContributionScreen(
    navController: NavController,
    inviteeUserId: String,
    viewModel: InviteeContributionViewModel = viewModel(
        key = inviteeUserId,
        factory = InviteeContributionViewModelFactory(
            LocalContext.current.applicationContext as Application,
            inviteeUserId,
        ),
    ),
) {
    // collectAsState recomposes the screen on each new state, and every branch below reads from
    // this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The same remembered instance is handed to the LazyColumn and observed by the effect below.
    // The effect only sees real scroll positions if both use this object.
    val listState = rememberLazyListState()

    // Report the last visible index and total count so the view model can load more at the bottom
    LaunchedEffect(listState) {
        // The block reruns when the layout changes. The total counts every list item, including
        // the header card, the empty text and the loading footer. So with the header and 20 rows
        // the total is 21 and the bottom row's index is 20. With nothing visible the index is -1.
        // distinctUntilChanged means the view model is called only when either number changes.
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last to info.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (last, total) -> viewModel.onListAtBottom(last, total) }
    }

    // An error once rows are shown, such as a failed further page, shows as a toast over the list.
    MessageToast(uiState.loadError.takeIf { uiState.items.isNotEmpty() }) { viewModel.consumeLoadError() }

    // A blank nickname, as before the first load fills it, falls back to a fixed title.
    val title = uiState.nickname.ifBlank { "好友贡献" }
    // Both formats use the device's default locale and time zone. They are built once per
    // composition and passed down, so all rows share these instances.
    val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    val boundFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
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
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F6F8))
                .padding(padding),
        ) {
            val loadError = uiState.loadError
            // Branches are tried in order, and each of the first three applies only while no rows
            // are loaded. Once any row exists, the list always renders and errors surface through
            // the toast above.
            when {
                uiState.isLoading && uiState.items.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = appOrange,
                    )
                }
                // This exact error value is treated as the signed-out case and shows a fixed
                // prompt instead of the raw message.
                uiState.loadError == "未登录" && uiState.items.isEmpty() -> {
                    Text(
                        text = "请先登录",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = Color(0xFF999999),
                        fontSize = 14.sp,
                    )
                }
                // Any other non-blank error is shown verbatim, but only when there are no rows to
                // keep on screen.
                !loadError.isNullOrBlank() && loadError != "未登录" &&
                    uiState.items.isEmpty() && uiState.isLoading.not() -> {
                    Text(
                        text = loadError,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = Color(0xFF999999),
                        fontSize = 14.sp,
                    )
                }
                else -> {
                    // Reached when rows exist, or when there are no rows, no error and no load in
                    // flight. In every case the header card is the first item.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        item {
                            InviteeHeaderCard(
                                nickname = uiState.nickname,
                                inviteeUserId = uiState.inviteeUserId,
                                boundAtSec = uiState.boundAtSec,
                                totalContributedFen = uiState.totalContributedFen,
                                boundFmt = boundFmt,
                            )
                        }
                        // The empty-state text appears only after loading has ended, so a fetch in
                        // progress is not shown as "no records".
                        if (uiState.items.isEmpty() && uiState.isLoading.not()) {
                            item {
                                Text(
                                    text = "暂无明细记录",
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    color = Color(0xFF999999),
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // The index is part of the key so that entries with the same time, amount
                        // and status label still get distinct keys.
                        itemsIndexed(
                            uiState.items,
                            key = { i, it -> "${it.createdAtSec}_${it.amountFen}_${it.statusLabel}_$i" },
                        ) { _, item ->
                            TimelineRowItem(item, dateFmt)
                        }
                        // While a further page loads, this footer adds one item to the total. The
                        // bottom-detection effect sees this as a changed pair.
                        if (uiState.isLoadingMore) {
                            item {
                                Text(
                                    "加载中…",
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    color = Color(0xFF999999),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Header rendered as the list's first item. The section title at its end belongs to the card, so
 * the timeline rows follow it directly.
 */
@Composable
private fun InviteeHeaderCard(
    nickname: String,
    inviteeUserId: String,
    boundAtSec: Long,
    totalContributedFen: Long,
    boundFmt: SimpleDateFormat,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // A blank nickname falls back to at most the first 8 characters of the user id plus an
            // ellipsis. An id of 8 characters or fewer is shown whole, still followed by the
            // ellipsis.
            Text(
                text = if (nickname.isBlank()) "好友 · ${inviteeUserId.take(8)}…" else nickname,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333),
            )
            // The binding time is in seconds. Zero or a negative value hides the line. Otherwise
            // it is multiplied by 1000 because Date takes milliseconds.
            if (boundAtSec > 0L) {
                Text(
                    text = "绑定时间 ${boundFmt.format(Date(boundAtSec * 1000))}",
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 12.sp,
                    color = Color(0xFF999999),
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "累计贡献（元）",
                    color = Color(0xFF666666),
                    fontSize = 13.sp,
                )
                // Fen are converted to yuan by dividing by 100: 12345 fen prints as 123.45, and 5
                // fen prints as 0.05.
                Text(
                    text = "%.2f".format(totalContributedFen / 100.0),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = appOrange,
                )
            }
            Text(
                text = "贡献明细",
                modifier = Modifier.padding(top = 16.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
            )
        }
    }
}

/**
 * One timeline entry. The time and status label sit on the left, and the signed amount sits on the
 * right.
 */
@Composable
private fun TimelineRowItem(ui: ContributionTimelineItemUi, format: SimpleDateFormat) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the left column take whatever width the amount text leaves.
            Column(modifier = Modifier.weight(1f)) {
                // createdAtSec is in seconds, so it is scaled by 1000 to the milliseconds Date
                // expects.
                Text(
                    text = format.format(Date(ui.createdAtSec * 1000)),
                    color = Color(0xFF333333),
                    fontSize = 13.sp,
                )
                Text(
                    text = ui.statusLabel,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                )
            }
            // Non-negative amounts get an explicit plus sign: 250 fen shows as +¥2.50, and 0 shows
            // as +¥0.00. Negative amounts rely on the format's own minus sign, so -500 shows as
            // ¥-5.00.
            Text(
                text = if (ui.amountFen >= 0L) {
                    "+¥${"%.2f".format(ui.amountFen / 100.0)}"
                } else {
                    "¥${"%.2f".format(ui.amountFen / 100.0)}"
                },
                fontWeight = FontWeight.Bold,
                color = appOrange,
                fontSize = 16.sp,
            )
        }
        // The divider sits inside each row's white column, so every entry, the last one included,
        // ends with an inset line.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFEEEEEE))
    }
}

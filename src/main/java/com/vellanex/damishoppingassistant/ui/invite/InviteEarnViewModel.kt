/*
 * Loads the invite summary and the invited-friend list for the signed-in session, and publishes
 * the result as one immutable state through a StateFlow. A load runs once on creation and again on
 * each refresh, and it always uses the sort order selected at that moment. Changing the sort later
 * reorders the loaded list in memory and makes no new request. The share text chosen during a load
 * is what gets copied to the clipboard.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.network.InviteService
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class InviteEarnViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every update replaces the whole state. The default has isLoading set to true, so the screen
     * starts in the loading state before the first fetch finishes.
     */
    private val _uiState = MutableStateFlow(InviteEarnUiState())
    val uiState: StateFlow<InviteEarnUiState> = _uiState.asStateFlow()

    init {
        loadInviteData()
    }

    fun refresh() {
        loadInviteData()
    }

    /**
     * Reorders the list already held in memory. Picking the sort that is already active returns
     * early, so the list keeps its order.
     */
    fun setSort(sort: InviteService.ListSort) {
        val s = _uiState.value
        if (s.listSort == sort) return
        val sorted = sortFriends(s.invitedFriends, sort)
        _uiState.value = s.copy(listSort = sort, invitedFriends = sorted)
    }

    /**
     * Clears the error after the UI has shown it, so the same message is not shown again.
     */
    fun consumeLoadError() {
        _uiState.value = _uiState.value.copy(loadError = null)
    }

    private fun loadInviteData() {
        viewModelScope.launch {
            val sessionId = UserAuthManager.getSessionId()
            // The sort is read before the request so the list is fetched in that order and stored
            // with the same sort value.
            val sort = _uiState.value.listSort
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)

            // A missing or empty session replaces the whole state with defaults, so earlier data,
            // codes and the chosen sort are all dropped, and a fixed message is set.
            if (sessionId.isNullOrEmpty()) {
                _uiState.value = InviteEarnUiState(
                    isLoading = false,
                    loadError = "未登录"
                )
                return@launch
            }

            // The two requests run one after the other, summary first, and the load succeeds only
            // if both succeed.
            val summaryResult = InviteService.fetchSummary(sessionId)
            val listResult = InviteService.fetchInviteList(sessionId, sort = sort)

            if (summaryResult.success && listResult.success) {
                // Amounts arrive in fen and are divided by 100 to give yuan; for example, 1250 fen
                // becomes 12.5 yuan.
                val data = InviteDashboardData(
                    totalEarningsYuan = summaryResult.totalInviteRewardFen / 100.0,
                    invitedCount = summaryResult.inviteCount,
                    monthlyEstimatedYuan = summaryResult.monthEstInviteRewardFen / 100.0
                )
                // A blank nickname is replaced with a fixed placeholder. Times arrive in seconds
                // and are multiplied by 1000 to get Date milliseconds.
                val invited = listResult.list.map { item ->
                    InvitedFriend(
                        id = item.inviteeUserId,
                        nickname = item.nickname.ifBlank { "好友" },
                        avatarUrl = item.avatarUrl,
                        bindTime = Date(item.boundAtSec * 1000L),
                        contributedAmountYuan = item.contributedFen / 100.0,
                        hasContribution = item.hasContribution,
                        lastContributionAt = if (item.lastContributionAtSec > 0) {
                            Date(item.lastContributionAtSec * 1000L)
                        } else {
                            null
                        }
                    )
                }
                // The server's share text is used when it is not blank. Otherwise the text is
                // built from the code and URL if both are present. If neither works, the blank
                // server text is kept, and copying it later returns false.
                val shareText = when {
                    summaryResult.inviteShareText.isNotBlank() -> summaryResult.inviteShareText
                    summaryResult.inviteCode.isNotBlank() && summaryResult.downloadUrl.isNotBlank() ->
                        InviteService.buildDefaultShareText(summaryResult.inviteCode, summaryResult.downloadUrl)
                    else -> summaryResult.inviteShareText
                }
                _uiState.value = InviteEarnUiState(
                    dashboardData = data,
                    invitedFriends = invited,
                    inviteCode = summaryResult.inviteCode,
                    downloadUrl = summaryResult.downloadUrl,
                    inviteShareText = shareText,
                    listSort = sort,
                    isLoading = false,
                    loadError = null
                )
            } else {
                // The summary's error is used first, then the list's error, and a fixed fallback
                // message if neither has one.
                val err = summaryResult.errorMessage ?: listResult.errorMessage ?: "加载失败"
                Timber.w("Invite API failed: $err")
                // A failed load clears the dashboard and the friend list but keeps the code, URL,
                // share text and sort from the previous state.
                _uiState.value = _uiState.value.copy(
                    dashboardData = null,
                    invitedFriends = emptyList(),
                    isLoading = false,
                    loadError = err
                )
            }
        }
    }

    /**
     * Every order is descending. sortedByDescending is stable, so friends with equal keys keep
     * their existing order.
     */
    private fun sortFriends(list: List<InvitedFriend>, sort: InviteService.ListSort): List<InvitedFriend> {
        return when (sort) {
            InviteService.ListSort.CONTRIBUTED_DESC ->
                list.sortedByDescending { it.contributedAmountYuan }
            InviteService.ListSort.LAST_CONTRIBUTION_DESC ->
                list.sortedByDescending { it.lastContributionAt?.time ?: Long.MIN_VALUE }
            InviteService.ListSort.BIND_TIME_DESC ->
                list.sortedByDescending { it.bindTime.time }
        }
    }

    fun copyInviteShareText(): Boolean {
        val text = _uiState.value.inviteShareText
        // Returns false without touching the clipboard when there is no share text to copy.
        if (text.isBlank()) {
            Timber.w("copyInviteShareText: empty")
            return false
        }
        val ctx = getApplication<Application>()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Uses the application context, so no Activity is needed. The log line records only the
        // text length, never the text itself.
        cm.setPrimaryClip(ClipData.newPlainText("invite", text))
        Timber.d("Invite share text copied, len=${text.length}")
        return true
    }
}

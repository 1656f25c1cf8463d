/*
 * Loads one invitee's contribution timeline from InviteService page by page and publishes it as
 * one StateFlow for the UI. refresh runs on creation and on demand: it starts at page 1 and
 * replaces the rows. loadMore is reached through onListAtBottom: it asks for pageLoaded + 1 and
 * appends the rows. Each page result rebuilds the whole state. A failure sets loadError, which
 * stays until consumeLoadError clears it.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.network.InviteService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class InviteeContributionViewModel(
    application: Application,
    private val inviteeUserId: String,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(
        InviteeContributionUiState(
            inviteeUserId = inviteeUserId,
        ),
    )
    val uiState: StateFlow<InviteeContributionUiState> = _uiState.asStateFlow()

    /**
     * Rows requested per page: a server total of 75 comes back as pages of 30, 30 and 15.
     */
    private val pageSize = 30
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val sid = UserAuthManager.getSessionId().orEmpty()
            if (sid.isEmpty()) {
                _uiState.value = InviteeContributionUiState(
                    inviteeUserId = inviteeUserId,
                    isLoading = false,
                    loadError = "未登录",
                )
                return@launch
            }
            // Rows and pageLoaded are reset before the request, so a failed refresh shows the
            // error over an empty list rather than over the rows from an earlier load.
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null, items = emptyList(), pageLoaded = 0)
            loadPage(sid, page = 1, append = false)
        }
    }

    fun loadMore() {
        val s = _uiState.value
        // Paging stops while any load flag is set, when the server reports no more rows, or while
        // an error has not been consumed.
        if (s.isLoading || s.isLoadingMore || !s.hasMore || s.loadError != null) return
        val sid = UserAuthManager.getSessionId() ?: return
        viewModelScope.launch {
            // The update starts from snapshot s, taken before launch.
            _uiState.value = s.copy(isLoadingMore = true, loadError = null)
            loadPage(sid, page = s.pageLoaded + 1, append = true)
        }
    }

    fun onListAtBottom(lastVisibleIndex: Int, totalCount: Int) {
        // Fires only when the final row is visible: with 30 rows, index 29 triggers a load.
        if (totalCount > 0 && lastVisibleIndex >= totalCount - 1) loadMore()
    }

    fun consumeLoadError() {
        _uiState.value = _uiState.value.copy(loadError = null)
    }

    private suspend fun loadPage(sessionId: String, page: Int, append: Boolean) {
        val r = InviteService.fetchContributionTimeline(sessionId, inviteeUserId, page, pageSize)
        if (!r.success) {
            val err = r.errorMessage ?: "加载失败"
            Timber.w("contribution timeline: %s", err)
            // Every failed page sets its error: in place of an empty list, or as a toast over the
            // rows already shown.
            _uiState.value = _uiState.value.copy(isLoading = false, isLoadingMore = false, loadError = err)
            return
        }
        val newChunk = r.list.map {
            ContributionTimelineItemUi(
                it.amountFen,
                mapStatus(it.statusRaw),
                it.createdAtSec,
            )
        }
        val merged = if (append) _uiState.value.items + newChunk else newChunk
        // A blank nickname or a zero bound time or total keeps the earlier value, so a page
        // without header fields does not erase them.
        val nickname = r.nickname.ifBlank { _uiState.value.nickname }
        val bound = if (r.boundAtSec > 0L) r.boundAtSec else _uiState.value.boundAtSec
        val totalContributed = if (r.totalContributedFen > 0L) r.totalContributedFen else _uiState.value.totalContributedFen
        // With a total of 75, merged reaches 75 after page 3, so hasMore turns false. An empty
        // page also ends paging, even if the total claims more rows.
        val more = merged.size < r.total && newChunk.isNotEmpty()
        _uiState.value = InviteeContributionUiState(
            inviteeUserId = inviteeUserId,
            nickname = nickname,
            boundAtSec = bound,
            totalContributedFen = totalContributed,
            items = merged,
            totalRowsServer = r.total,
            pageLoaded = page,
            isLoading = false,
            isLoadingMore = false,
            loadError = null,
            hasMore = more,
        )
    }

    /**
     * Matching ignores case. Unknown codes are shown as they are, and a blank code shows a dash.
     */
    private fun mapStatus(raw: String): String =
        when (raw.lowercase()) {
            "pending_payment" -> "待付款"
            "pending_settle", "pending" -> "待结算"
            "settled" -> "已结算"
            "invalid" -> "已失效"
            else -> raw.ifBlank { "—" }
        }
}

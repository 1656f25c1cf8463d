/*
 * Loads a user's rebate wallet, shopping orders, invite rewards and settlement timeline, folds
 * them into one commission state for the screen, and runs a withdrawal flow gated on a WeChat
 * follow state. All state lives in one immutable CommissionUiState held in a StateFlow. Each
 * method replaces it with a copy that changes only its own fields, so the loading, error,
 * withdrawal and follow fields move independently. Data enters through refreshCommission.
 * performWithdrawal reads the loaded withdrawable amount and the follow state, so Followed must be
 * set by checkWeChatFollowStatus or followWeChatOfficialAccount before a withdrawal can succeed.
 */
package com.vellanex.damishoppingassistant.ui.commission

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellanex.damishoppingassistant.R
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.network.InviteService
import com.vellanex.damishoppingassistant.network.RebateService
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 佣金数据与提现状态的ViewModel
 */
class CommissionViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Only this class writes the state; the UI observes the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(CommissionUiState())
    val uiState: StateFlow<CommissionUiState> = _uiState.asStateFlow()
    
    /**
     * 设置订单收益类型过滤器
     * @param filter 过滤器类型
     */
    fun setFilter(filter: FlowTypeFilter) {
        // Only the chosen filter is stored; the orders are not filtered here, and commissionData
        // keeps every order.
        _uiState.value = _uiState.value.copy(selectedFilter = filter)
    }

    /** 重新加载佣金数据 */
    fun refreshCommission() {
        // Each call launches a fresh coroutine without cancelling an earlier one, so overlapping
        // refreshes each write their result and the one finishing last wins.
        loadCommissionData()
    }

    /**
     * Clears loadError so the same message is not reported again; commissionData is left
     * untouched.
     */
    fun consumeLoadError() {
        _uiState.value = _uiState.value.copy(loadError = null)
    }
    
    /**
     * 依次加载钱包、返利订单、邀请收益与结算时间线，并合并为佣金数据。
     * 未登录时直接给出空数据。
     */
    private fun loadCommissionData() {
        viewModelScope.launch {
            // With no session id, no service is called and the screen gets zeroed totals and empty
            // lists rather than an error.
            val sid = UserAuthManager.getSessionId()
            if (sid.isNullOrEmpty()) {
                _uiState.value = _uiState.value.copy(
                    commissionData = CommissionData(0.0, 0.0, 0.0, emptyList(), emptyList()),
                    isLoading = false,
                    loadError = null,
                )
                return@launch
            }
            // loadError is cleared so that a message from an earlier failed load is not shown
            // during the new one.
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)
            // All four requests run one after another before any result is checked, so a wallet
            // failure still waits for the orders, invite and settlement calls.
            val wallet = RebateService.fetchWallet(sid)
            val ordersResult = RebateService.listOrders(sid, page = 1, size = 100)
            val inviteResult =
                InviteService.fetchContributionTimeline(sid, inviteeUserId = "", page = 1, size = 100)
            val settlementResult = RebateService.fetchSettlementTimeline(sid)

            // Wallet and orders are required, while invite and settlement failures only empty
            // their own lists below. On failure the previous commissionData is kept, or zeroed
            // data if there was none, and the wallet's message takes precedence over the orders'
            // message.
            if (!wallet.success || !ordersResult.success) {
                val msg = wallet.errorMessage ?: ordersResult.errorMessage ?: "加载失败"
                _uiState.value = _uiState.value.copy(
                    commissionData = _uiState.value.commissionData
                        ?: CommissionData(0.0, 0.0, 0.0, emptyList(), emptyList()),
                    isLoading = false,
                    loadError = msg,
                )
                return@launch
            }

            val orders = ordersResult.orders.map { o ->
                val st = when (o.status) {
                    // Status codes 0 to 3 map one to one; any other code is shown as pending
                    // settlement.
                    0 -> OrderStatus.PENDING_PAYMENT
                    1 -> OrderStatus.PENDING_SETTLE
                    2 -> OrderStatus.SETTLED
                    3 -> OrderStatus.INVALID
                    else -> OrderStatus.PENDING_SETTLE
                }
                // The rate is a percentage of the order amount: a rebate of 150 on an amount of
                // 5000 gives 150 * 100 / 5000 = 3.0. A zero or negative amount yields 0.0 instead
                // of dividing by zero.
                val rate = if (o.orderAmount > 0) {
                    o.userRebate.toDouble() * 100.0 / o.orderAmount.toDouble()
                } else {
                    0.0
                }
                // Timestamps arrive in seconds and are scaled to milliseconds for Date. Orders
                // awaiting payment, or with a settle time of zero or less, get no estimated
                // settlement date.
                val est: Date? =
                    if (st == OrderStatus.PENDING_PAYMENT || o.estSettleTime <= 0L) {
                        null
                    } else {
                        Date(o.estSettleTime * 1000)
                    }
                // Amounts arrive in fen, so dividing by 100 gives yuan: a userRebate of 150
                // becomes 1.5.
                Order(
                    id = o.orderId,
                    platform = when (o.platform) {
                        "JD" -> "京东"
                        else -> o.platform
                    },
                    status = st,
                    earningType = EarningType.SHOPPING_REBATE,
                    productName = o.itemName,
                    userEarnings = o.userRebate / 100.0,
                    commissionRate = rate,
                    orderTime = Date(o.orderTime * 1000),
                    estimatedSettlementTime = est,
                )
            }
            val inviteOrders: List<Order> =
                if (inviteResult.success) {
                    // Invite entries carry no id, so one is built from time, amount and list
                    // index. For example, createdAtSec 1000 and amountFen 250 at index 0 give
                    // inv_1000_250_0. The index keeps two entries with equal time and amount
                    // distinct.
                    inviteResult.list.mapIndexed { idx, it ->
                        Order(
                            id = "inv_${it.createdAtSec}_${it.amountFen}_$idx",
                            platform = "邀请",
                            status = mapInviteTimelineStatus(it.statusRaw),
                            earningType = EarningType.INVITE_REWARD,
                            // 空白的掩码昵称按无昵称处理
                            inviteeDisplayName = it.inviteeNicknameMasked
                                .takeIf { p -> p.isNotBlank() },
                            productName = "",
                            userEarnings = it.amountFen / 100.0,
                            commissionRate = 0.0,
                            orderTime = Date(it.createdAtSec * 1000),
                            estimatedSettlementTime = null,
                        )
                    }
                } else {
                    emptyList()
                }
            // Shopping and invite orders are merged into one list, newest first by order time.
            val allOrders = (orders + inviteOrders).sortedByDescending { it.orderTime.time }
            // The shown total includes pending money, but only the settled balance can be
            // withdrawn. A balance of 1200 and pending of 800 fen give a total of 20.0,
            // withdrawable 12.0 and pending 8.0.
            val displayTotal = (wallet.balanceFen + wallet.pendingBalanceFen) / 100.0
            val withdrawable = wallet.balanceFen / 100.0
            val pend = wallet.pendingBalanceFen / 100.0
            val settlementTimeline: List<SettlementTimelineItem> =
                if (settlementResult.success) {
                    settlementResult.items.map {
                        SettlementTimelineItem(
                            dateMillis = it.dateSec * 1000L,
                            amountYuan = it.amountFen / 100.0,
                            orderCount = it.orderCount,
                        )
                    }
                } else {
                    // A missing settlement timeline is only logged; the load still succeeds with
                    // an empty timeline.
                    Timber.w(
                        "settlement timeline unavailable: %s",
                        settlementResult.errorMessage ?: "unknown",
                    )
                    emptyList()
                }
            _uiState.value = _uiState.value.copy(
                commissionData = CommissionData(
                    totalEarnings = displayTotal,
                    withdrawableAmount = withdrawable,
                    pendingSettleAmount = pend,
                    settlementTimeline = settlementTimeline,
                    orders = allOrders,
                ),
                isLoading = false,
                loadError = null,
            )
        }
    }

    /**
     * The match ignores case, so "Settled" and "SETTLED" both count as settled; every other value,
     * including an empty one, is pending.
     */
    private fun mapInviteTimelineStatus(raw: String): OrderStatus = when (raw.lowercase()) {
        "settled" -> OrderStatus.SETTLED
        else -> OrderStatus.PENDING_SETTLE
    }
    
    /**
     * 执行提现操作（模拟实现）
     */
    fun performWithdrawal() {
        // Both checks run synchronously before any coroutine starts. A missing load, or an amount
        // below 10.0 yuan, reports an error at once without entering Loading; 9.99 fails and 10.0
        // passes.
        val currentData = _uiState.value.commissionData
        if (currentData == null) {
            Timber.e("performWithdrawal: commissionData is null")
            val context = getApplication<Application>()
            _uiState.value = _uiState.value.copy(
                withdrawalState = WithdrawalState.Error(
                    context.getString(R.string.error_data_loading)
                )
            )
            return
        }
        
        // 检查是否有足够的可提现金额
        if (currentData.withdrawableAmount < 10.0) {
            Timber.w("performWithdrawal: insufficient amount: ${currentData.withdrawableAmount}")
            val context = getApplication<Application>()
            _uiState.value = _uiState.value.copy(
                withdrawalState = WithdrawalState.Error(
                    context.getString(R.string.error_insufficient_amount)
                )
            )
            return
        }
        
        viewModelScope.launch {
            Timber.d("performWithdrawal: starting withdrawal request for amount: ${currentData.withdrawableAmount}")
            _uiState.value = _uiState.value.copy(withdrawalState = WithdrawalState.Loading)
            
            // No request is sent. After a two-second wait, the outcome depends only on the follow
            // state at that moment, so a follow change made during the wait is honoured.
            try {
                // 模拟网络请求延迟
                delay(2000)
                
                // 根据公众号关注状态决定成功或失败
                if (_uiState.value.weChatFollowState == WeChatFollowState.Followed) {
                    Timber.d("performWithdrawal: success")
                    // 提现成功，更新状态
                    val context = getApplication<Application>()
                    // This keeps the latest data, including a refresh that finished during the
                    // delay, with only the withdrawable amount zeroed.
                    _uiState.value = _uiState.value.copy(
                        withdrawalState = WithdrawalState.Success(
                            context.getString(R.string.success_withdrawal_submitted)
                        ),
                        commissionData = _uiState.value.commissionData?.copy(
                            withdrawableAmount = 0.0 // 清空可提现金额
                        )
                    )
                } else {
                    Timber.w("performWithdrawal: WeChat not followed")
                    // 提现失败，需要关注公众号
                    val context = getApplication<Application>()
                    _uiState.value = _uiState.value.copy(
                        withdrawalState = WithdrawalState.Error(
                            context.getString(R.string.error_wechat_not_followed)
                        )
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "performWithdrawal: error occurred")
                _uiState.value = _uiState.value.copy(
                    withdrawalState = WithdrawalState.Error(
                        AppErrorHandler.getFriendlyMessage(getApplication(), e)
                    )
                )
            }
        }
    }
    
    /**
     * 检查微信公众号关注状态
     */
    fun checkWeChatFollowStatus() {
        // After a one-second wait it always reports Followed. NotFollowed is set only if the wait
        // throws.
        viewModelScope.launch {
            Timber.d("checkWeChatFollowStatus: checking...")
            _uiState.value = _uiState.value.copy(weChatFollowState = WeChatFollowState.Checking)
            
            try {
                // 模拟检查微信公众号关注状态
                delay(1000)
                Timber.d("checkWeChatFollowStatus: followed")
                _uiState.value = _uiState.value.copy(weChatFollowState = WeChatFollowState.Followed)
            } catch (e: Exception) {
                Timber.e(e, "checkWeChatFollowStatus: error")
                _uiState.value = _uiState.value.copy(weChatFollowState = WeChatFollowState.NotFollowed)
            }
        }
    }
    
    /**
     * 重置提现状态
     */
    fun resetWithdrawalState() {
        // Returns the flow to Idle so that a finished Success or Error is no longer reported.
        _uiState.value = _uiState.value.copy(withdrawalState = WithdrawalState.Idle)
    }
    
    /**
     * 关注微信公众号
     */
    fun followWeChatOfficialAccount() {
        // Sets Followed directly, with no check or delay, which lets the next performWithdrawal
        // succeed.
        _uiState.value = _uiState.value.copy(weChatFollowState = WeChatFollowState.Followed)
    }
    
}

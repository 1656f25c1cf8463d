/*
 * Drives the withdrawal guide screen by holding one WithdrawalGuideUiState in a StateFlow and
 * replacing it with modified copies as work progresses. refreshWallet fetches the balance from
 * RebateService using the current session id. performWithdrawal moves the request state from
 * Loading to Success or Error. consumeLoadError and resetWithdrawalState return a reported error
 * or result to its resting value.
 */
package com.vellanex.damishoppingassistant.ui.withdrawal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.vellanex.damishoppingassistant.R
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.network.AppErrorHandler
import com.vellanex.damishoppingassistant.network.RebateService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class WithdrawalGuideViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each update replaces the whole state with a copy, so fields a step does not name keep their
     * earlier values.
     */
    private val _uiState = MutableStateFlow(WithdrawalGuideUiState())
    val uiState: StateFlow<WithdrawalGuideUiState> = _uiState.asStateFlow()

    fun refreshWallet() {
        loadWallet()
    }

    /**
     * Clears only loadError; the balance and withdrawal state stay as they are.
     */
    fun consumeLoadError() {
        _uiState.value = _uiState.value.copy(loadError = null)
    }

    private fun loadWallet() {
        viewModelScope.launch {
            val sessionId = UserAuthManager.getSessionId()
            // With no session (null or empty), the service is not called: the balance reads zero
            // and no error is reported.
            if (sessionId.isNullOrEmpty()) {
                _uiState.value =
                    _uiState.value.copy(
                        withdrawableAmount = 0.0,
                        isLoadingWallet = false,
                        loadError = null,
                    )
                return@launch
            }
            // Any earlier error is cleared while loading, so only this request's outcome is
            // reported.
            _uiState.value = _uiState.value.copy(isLoadingWallet = true, loadError = null)
            val result = RebateService.fetchWallet(sessionId)
            if (!result.success) {
                // A failed fetch keeps the previous withdrawableAmount and uses a default message
                // when the service gives none.
                _uiState.value =
                    _uiState.value.copy(
                        isLoadingWallet = false,
                        loadError = result.errorMessage ?: "加载失败",
                    )
                return@launch
            }
            // The balance arrives in fen, and dividing by 100.0 gives yuan; for example, 1234 fen
            // becomes 12.34.
            val balanceYuan = result.balanceFen / 100.0
            _uiState.value =
                _uiState.value.copy(
                    withdrawableAmount = balanceYuan,
                    isLoadingWallet = false,
                    loadError = null,
                )
        }
    }

    fun performWithdrawal() {
        viewModelScope.launch {
            Timber.d("performWithdrawal: starting withdrawal guide flow")
            // Loading is published before the wait so observers see the request in progress.
            _uiState.value = _uiState.value.copy(withdrawalState = WithdrawalGuideState.Loading)

            try {
                // The coroutine waits two seconds, then reports success with the
                // submitted-withdrawal string resource.
                delay(2000)
                Timber.d("performWithdrawal: success")
                _uiState.value =
                    _uiState.value.copy(
                        withdrawalState =
                            WithdrawalGuideState.Success(
                                getApplication<Application>().getString(R.string.success_withdrawal_submitted),
                            ),
                    )
            } catch (e: Exception) {
                // Any exception thrown inside the try is logged and turned into an Error state
                // with AppErrorHandler's user-facing message.
                Timber.e(e, "performWithdrawal: error occurred")
                _uiState.value =
                    _uiState.value.copy(
                        withdrawalState =
                            WithdrawalGuideState.Error(AppErrorHandler.getFriendlyMessage(getApplication(), e)),
                    )
            }
        }
    }

    /**
     * Returns the withdrawal flow to Idle and leaves the wallet fields unchanged.
     */
    fun resetWithdrawalState() {
        _uiState.value = _uiState.value.copy(withdrawalState = WithdrawalGuideState.Idle)
    }
}

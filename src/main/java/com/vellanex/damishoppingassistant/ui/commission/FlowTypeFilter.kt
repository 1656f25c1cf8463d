/*
 * Filter choices that mirror EarningType's two values, plus ALL, which CommissionUiState uses by
 * default.
 */
package com.vellanex.damishoppingassistant.ui.commission

enum class FlowTypeFilter {
    ALL, SHOPPING_REBATE, INVITE_REWARD
}

/*
 * The two kinds of earning an Order can carry; SHOPPING_REBATE is its default.
 */
package com.vellanex.damishoppingassistant.ui.commission

enum class EarningType { SHOPPING_REBATE, INVITE_REWARD }

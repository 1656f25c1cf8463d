/*
 * Lifecycle states of an Order; the declaration order fixes each constant's ordinal.
 */
package com.vellanex.damishoppingassistant.ui.commission

enum class OrderStatus {
    PENDING_PAYMENT,
    PENDING_SETTLE,
    SETTLED,
    INVALID
}

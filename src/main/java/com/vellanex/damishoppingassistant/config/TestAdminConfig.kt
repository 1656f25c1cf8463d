/*
 * Checks a user id against a fixed set of super-admin ids; blank ids are rejected first.
 */
package com.vellanex.damishoppingassistant.config

/**
 * 测试超级管理员 user id。
 */
object TestAdminConfig {

    val SUPER_ADMIN_USER_IDS = setOf(
        "69cd749f415664795ce8ea9c",
        "69144b3d9c0681976838524f"
    )

    fun isSuperAdmin(userId: String): Boolean {
        if (userId.isBlank()) return false
        return userId in SUPER_ADMIN_USER_IDS
    }
}

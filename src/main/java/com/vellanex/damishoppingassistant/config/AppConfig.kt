/*
 * Picks the server base URL once, when the object is first used: a dami.base_url system property
 * takes priority, and otherwise an emulator check chooses between a local development address and
 * the live server. The agreement and privacy page URLs are built from that base, so every screen
 * that links to them follows the same choice.
 */
package com.vellanex.damishoppingassistant.config

import android.os.Build

object AppConfig {
    /**
     * 服务器地址
     * 
     * 根据环境自动选择：
     * - 系统属性 dami.base_url 已设置 → 该地址（本机运行与测试）
     * - 模拟器 → http://10.0.2.2:8081
     * - 真机 → 线上服务器
     */
    val BASE_URL: String = System.getProperty("dami.base_url") ?: if (isEmulator()) {
        "http://10.0.2.2:8081"
    } else {
        "https://app-server.example"
    }
    
    /**
     * Must stay below BASE_URL, because object properties are initialized in declaration order.
     */
    val TERMS_URL: String = "$BASE_URL/user-agreement.html"
    val PRIVACY_URL: String = "$BASE_URL/privacy-policy.html"
    
    /**
     * 检测是否运行在模拟器上
     */
    private fun isEmulator(): Boolean {
        // Any single matching Build field counts as an emulator, so one loose substring match is
        // enough to switch to the local address.
        return Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                Build.PRODUCT.contains("sdk_google") ||
                Build.PRODUCT.contains("google_sdk") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("sdk_x86") ||
                Build.PRODUCT.contains("vbox86p") ||
                Build.PRODUCT.contains("emulator") ||
                Build.PRODUCT.contains("simulator")
    }
}

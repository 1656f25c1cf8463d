package com.vellanex.damishoppingassistant.wechat

/**
 * 微信开放平台配置
 */
object WeChatConfig {
    /** 微信开放平台 AppID */
    const val APP_ID = "YOUR_WECHAT_APP_ID"
}

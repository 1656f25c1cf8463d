/*
 * Short-lived activity that receives WeChat's reply, either as a new instance or as a new intent.
 * It passes the reply to WeChatApiManager.handleWeChatResponse and finishes at once.
 */
package com.vellanex.damishoppingassistant.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vellanex.damishoppingassistant.wechat.WeChatApiManager
import timber.log.Timber

/**
 * 微信授权回调入口 Activity
 *
 * 此类名是特定的，微信会使用这个类名来寻找回调处理器
 * 必须放在包名: com.vellanex.damishoppingassistant.wxapi
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("WXEntryActivity onCreate")
        // 处理微信返回的数据
        WeChatApiManager.handleWeChatResponse(intent)
        // 处理完毕后关闭本页
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("WXEntryActivity onNewIntent")
        // setIntent makes getIntent return this reply rather than the intent that started the
        // activity.
        setIntent(intent)
        WeChatApiManager.handleWeChatResponse(intent)
        finish()
    }
}

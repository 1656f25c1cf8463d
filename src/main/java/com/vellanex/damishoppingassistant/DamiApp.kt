/*
 * Application subclass that starts the Kepler SDK's asynchronous initialization once per process
 * start and reports only the outcome to the Timber log.
 */
package com.vellanex.damishoppingassistant

import android.app.Application
import com.kepler.jd.Listener.AsyncInitListener
import com.kepler.jd.login.KeplerApiManager
import timber.log.Timber

class DamiApp : Application() {

    override fun onCreate() {
        super.onCreate()
        initJDSdk()
    }

    /**
     * 初始化 京东开普勒SDK
     */
    private fun initJDSdk() {
        // The call returns at once, and the result arrives later in the listener; nothing else in
        // this class waits on it or reads it.
        KeplerApiManager.asyncInitSdk(
            this,
            "YOUR_JD_APP_KEY",
            "YOUR_JD_APP_SECRET",
            "",
            object : AsyncInitListener {
                override fun onSuccess() {
                    Timber.i("Kepler asyncInitSdk onSuccess")
                }

                override fun onFailure() {
                    Timber.e("Kepler asyncInitSdk onFailure: 授权失败，请检查 lib 工程资源引用；包名、签名证书是否和注册一致")
                }
            }
        )
    }
}

// Stand-in for the JD Kepler SDK (served by no registry): only what the app calls. It opens the JD
// app with the link when that app is installed, and otherwise reports STATUS_NOT_INSTALLED so the
// caller falls back to the browser.
package com.kepler.jd.login

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.kepler.jd.Listener.AsyncInitListener
import com.kepler.jd.Listener.OpenAppAction

object KeplerApiManager {
    const val JD_PACKAGE = "com.jingdong.app.mall"
    const val STATUS_OPENED = 3
    const val STATUS_NOT_INSTALLED = 4

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Succeeds once a key and secret are given; nothing here can check them with JD. */
    fun asyncInitSdk(app: Application, appKey: String, appSecret: String, extra: String, listener: AsyncInitListener) {
        mainHandler.post {
            if (appKey.isNotBlank() && appSecret.isNotBlank()) listener.onSuccess() else listener.onFailure()
        }
    }

    fun openJdApp(context: Context, url: String, action: OpenAppAction) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(JD_PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context.packageManager.getLaunchIntentForPackage(JD_PACKAGE) == null) {
            mainHandler.post { action.onStatus(STATUS_NOT_INSTALLED) }
            return
        }
        context.startActivity(intent)
        mainHandler.post { action.onStatus(STATUS_OPENED) }
    }
}

/*
 * Runs WeChat login through the OpenSDK, and initialize must run first because every api call
 * reads the lateinit api. sendWeChatLoginRequest stores one pending callback and a random state.
 * WeChat's reply reaches handleWeChatResponse through WXEntryActivity, and handleLoginResponse
 * checks the state, calls the callback once and clears both fields. Only one login can be pending,
 * and a new request replaces the previous callback and state.
 */
package com.vellanex.damishoppingassistant.wechat

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.security.SecureRandom
import timber.log.Timber

/**
 * 微信 API 管理类
 *
 * 管理微信 SDK 的初始化、授权流程和登录回调处理
 */
object WeChatApiManager {

    private const val TAG = "WeChatApiManager"

    // 微信 SDK API 实例
    private lateinit var api: IWXAPI

    // 微信包名
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    // 授权回调
    private var loginCallback: WeChatLoginCallback? = null

    // 当前授权请求的 state，用于校验回调
    private var loginState: String? = null

    private val secureRandom = SecureRandom()

    /**
     * Builds a 45-character token from the prefix plus 16 random bytes, each written as two
     * lowercase hex digits. The formatter prints a negative byte as unsigned, so -1 becomes "ff".
     */
    private fun newLoginState(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        return "wechat_login_" + bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 微信登录回调接口
     */
    interface WeChatLoginCallback {
        /**
         * 登录成功
         * @param code 授权码，用于换取 access_token 和 openid
         */
        fun onLoginSuccess(code: String)

        /**
         * 登录失败
         * @param errorCode 错误码
         * @param errorMsg 错误信息
         */
        fun onLoginError(errorCode: Int, errorMsg: String?)

        /**
         * 用户取消登录
         */
        fun onLoginCancel()
    }

    /**
     * 初始化微信 SDK
     *
     * @param context 应用上下文
     */
    fun initialize(context: Context) {
        api = WXAPIFactory.createWXAPI(context, WeChatConfig.APP_ID, true)
        api.registerApp(WeChatConfig.APP_ID)
        Timber.d("WeChat API initialized with AppID: ${WeChatConfig.APP_ID}")
    }

    /**
     * 检查微信是否已安装
     *
     * @return true 如果微信已安装
     */
    fun isWeChatInstalled(): Boolean {
        // Throws UninitializedPropertyAccessException if initialize has not run.
        return api.isWXAppInstalled
    }

    /**
     * 打开已安装的微信（包名 [WECHAT_PACKAGE]）。
     * 未安装时不调用系统安装页，仅返回 false。
     *
     * @return 是否已尝试通过系统拉起微信（安装包可匹配，且 [Context.startActivity] 未抛异常）
     */
    fun launchWeChatApp(context: Context): Boolean {
        val pm = context.packageManager
        // getLaunchIntentForPackage gives null when the package has no launchable activity, and
        // then nothing is started.
        val launch = pm.getLaunchIntentForPackage(WECHAT_PACKAGE) ?: run {
            Timber.w("launchWeChatApp: WeChat not installed or no launcher")
            return false
        }
        launch.addCategory(Intent.CATEGORY_LAUNCHER)
        // Any exception from startActivity, such as ActivityNotFoundException, is logged and
        // reported as false.
        return try {
            context.startActivity(launch)
            true
        } catch (e: Exception) {
            Timber.e(e, "launchWeChatApp: startActivity failed")
            false
        }
    }

    /**
     * 获取微信 SDK 版本号
     *
     * @return 当前微信 SDK 版本号
     */
    fun getWeChatVersion(): Int {
        return api.wxAppSupportAPI
    }

    /**
     * 发送微信登录授权请求
     *
     * @param callback 登录回调
     */
    fun sendWeChatLoginRequest(callback: WeChatLoginCallback) {
        // Returns before touching loginCallback, so a missing WeChat leaves any earlier pending
        // request in place.
        if (!isWeChatInstalled()) {
            Timber.e("WeChat is not installed")
            callback.onLoginError(-1, "微信未安装")
            return
        }

        // Overwrites any earlier pending callback, and that earlier caller then gets no result.
        loginCallback = callback

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        val state = newLoginState()
        // The state is stored before sendReq so that the reply can be matched against this
        // request.
        loginState = state
        req.state = state

        val sendResult = api.sendReq(req)
        Timber.d("WeChat login request sent: $sendResult")

        // On a failed send both fields are cleared, so a later reply cannot reach this callback.
        if (!sendResult) {
            Timber.e("Failed to send WeChat login request")
            loginCallback?.onLoginError(-1, "发送登录请求失败")
            loginCallback = null
            loginState = null
        }
    }

    /**
     * 处理微信返回的响应
     *
     * 在 WXEntryActivity 中调用此方法
     *
     * @param intent Intent 包含微信返回的数据
     */
    fun handleWeChatResponse(intent: Intent) {
        // Only responses of type COMMAND_SENDAUTH are acted on; requests and other response types
        // are only logged.
        api.handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq) {
                Timber.d("onReq: ${req.type}")
            }

            override fun onResp(resp: BaseResp) {
                Timber.d("onResp: ${resp.type}, errCode: ${resp.errCode}")

                when (resp.type) {
                    // 授权登录响应
                    ConstantsAPI.COMMAND_SENDAUTH -> {
                        // The cast assumes a COMMAND_SENDAUTH response is a SendAuth.Resp and
                        // throws ClassCastException otherwise.
                        handleLoginResponse(resp as SendAuth.Resp)
                    }
                }
            }
        })
    }

    /**
     * 处理登录响应
     *
     * @param resp 授权响应
     */
    private fun handleLoginResponse(resp: SendAuth.Resp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val expectedState = loginState
                // A success with no pending state, or with a different state, returns early
                // without clearing anything. The pending callback then still waits for the
                // matching reply.
                if (expectedState == null || resp.state != expectedState) {
                    Timber.w("WeChat login response state mismatch, ignored")
                    return
                }
                val code = resp.code
                if (code != null) {
                    Timber.d("WeChat login authorized successfully")
                    loginCallback?.onLoginSuccess(code)
                } else {
                    Timber.e("WeChat login authorized but code is null")
                    loginCallback?.onLoginError(resp.errCode, "获取授权码失败")
                }
            }

            // Cancel and error replies are passed on without a state check.
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Timber.d("WeChat login canceled by user")
                loginCallback?.onLoginCancel()
            }

            else -> {
                Timber.e("WeChat login error: errCode=${resp.errCode}, errStr=${resp.errStr}")
                loginCallback?.onLoginError(resp.errCode, resp.errStr)
            }
        }

        // 清除回调
        loginCallback = null
        // Clearing after every branch except the mismatch means each accepted reply fires the
        // callback at most once.
        loginState = null
    }

    /**
     * 清除登录回调（用于取消登录）
     */
    fun clearLoginCallback() {
        // After this call, a success reply fails the state check and is dropped, and cancel or
        // error replies find no callback.
        loginCallback = null
        loginState = null
    }
}

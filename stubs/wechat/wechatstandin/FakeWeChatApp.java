// Stand-in for the WeChat app (com.tencent.mm), a host program absent here: runs and tests only.
package wechatstandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Plain stand-in for the WeChat app (package com.tencent.mm) inside a Robolectric test.
 *
 * It does what the absent host program does for the Open SDK's auth flow, using the SDK's own public
 * classes wherever they exist:
 *  - "installs" com.tencent.mm in Robolectric's PackageManager, signed with the certificate the SDK checks;
 *  - receives the Intent that api.sendReq(SendAuth.Req) started (explicit component
 *    com.tencent.mm/com.tencent.mm.plugin.base.stub.WXEntryActivity) and reads it with new SendAuth.Req(extras);
 *  - answers with a SendAuth.Resp sent through the SDK's own MMessageActV2.send from a Context whose package
 *    name is com.tencent.mm, which targets <caller package>.wxapi.WXEntryActivity with the _mmessage_* extras
 *    and checksum handleIntent verifies; plus wx_token_key, which handleIntent also requires.
 */
public final class FakeWeChatApp {
    public static final String PACKAGE = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;                 // com.tencent.mm
    public static final String ENTRY_ACTIVITY = ConstantsAPI.WXApp.WXAPP_MSG_ENTRY_CLASSNAME;    // ...plugin.base.stub.WXEntryActivity
    /** applicationInfo.metaData key getWXAppSupportAPI() reads from com.tencent.mm. */
    public static final String OPEN_SDK_VERSION_META = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";

    /** Authority of the provider the SDK asks for a per-request token (BaseWXApiImplV10.getTokenFromWX). */
    public static final String TOKEN_AUTHORITY = "com.tencent.mm.sdk.comm.provider";

    /** WeChat's token provider: content://com.tencent.mm.sdk.comm.provider/genTokenForOpenSdk, column 0 = token. */
    public static final class TokenProvider extends ContentProvider {
        public static String lastIssued;
        private int counter;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {"token"});
            lastIssued = "fake-wechat-token-" + (++counter);   // selectionArgs are {appId, sdkVersion}
            c.addRow(new Object[] {lastIssued});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** One SendAuth request as WeChat received it. */
    public static final class AuthRequest {
        public final Intent intent;
        public final SendAuth.Req req;
        public final String callerPackage;
        public final String appId;

        AuthRequest(Intent intent, SendAuth.Req req, String callerPackage, String appId) {
            this.intent = intent; this.req = req; this.callerPackage = callerPackage; this.appId = appId;
        }
    }

    private final Application app;

    public FakeWeChatApp(Application app) { this.app = app; }

    /**
     * The signing certificate (DER, hex) the SDK compares Signature.toCharsString() against. Read from the SDK
     * itself (private constant WXApiImplComm.WX_APP_SIGNATURE) so the stand-in does not carry a copy.
     */
    public static String sdkAcceptedSignatureHex() {
        try {
            Class<?> comm = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm");
            Field f = comm.getDeclaredField("WX_APP_SIGNATURE");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("WeChat Open SDK layout changed: no WXApiImplComm.WX_APP_SIGNATURE", e);
        }
    }

    /** Makes isWXAppInstalled() true and lets registerApp/sendReq pass their signature check. */
    public FakeWeChatApp install() {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = PACKAGE;
        ai.metaData = new Bundle();
        ai.metaData.putInt(OPEN_SDK_VERSION_META, Build.SDK_INT); // so getWXAppSupportAPI() answers without a provider

        ActivityInfo entry = new ActivityInfo();
        entry.packageName = PACKAGE;
        entry.name = ENTRY_ACTIVITY;
        entry.exported = true;
        entry.applicationInfo = ai;

        PackageInfo pi = new PackageInfo();
        pi.packageName = PACKAGE;
        pi.applicationInfo = ai;
        pi.activities = new ActivityInfo[] {entry};
        pi.signatures = new Signature[] {new Signature(sdkAcceptedSignatureHex())};
        shadowOf(app.getPackageManager()).installPackage(pi);
        // A launcher entry, so that the app can open WeChat (getLaunchIntentForPackage).
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".LauncherActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Optional: without it sendReq still returns true; the SDK just logs "token is null" and sends no token.
        TokenProvider.lastIssued = null;
        Robolectric.buildContentProvider(TokenProvider.class).create(TOKEN_AUTHORITY);
        return this;
    }

    /** Takes the next Intent the app started and checks that it is an Open SDK request addressed to WeChat. */
    public AuthRequest receiveAuthRequest() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) throw new AssertionError("the app started no activity (sendReq did not reach WeChat)");
        if (!new ComponentName(PACKAGE, ENTRY_ACTIVITY).equals(intent.getComponent())) {
            throw new AssertionError("not addressed to WeChat's entry activity: " + intent);
        }
        Bundle extras = intent.getExtras();
        String caller = intent.getStringExtra(ConstantsAPI.APP_PACKAGE);
        String content = intent.getStringExtra(ConstantsAPI.CONTENT);
        int sdkVersion = intent.getIntExtra(ConstantsAPI.SDK_VERSION, 0);
        byte[] expected = com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, caller); // SDK's checksum fn
        if (!Arrays.equals(expected, intent.getByteArrayExtra(ConstantsAPI.CHECK_SUM))) {
            throw new AssertionError("bad _mmessage_checksum");
        }
        String token = intent.getStringExtra(ConstantsAPI.TOKEN);
        if (token == null || !token.equals(TokenProvider.lastIssued)) {
            throw new AssertionError("request carries token " + token + ", issued " + TokenProvider.lastIssued);
        }
        if (extras.getInt("_wxapi_command_type") != ConstantsAPI.COMMAND_SENDAUTH) {
            throw new AssertionError("not a SendAuth request: " + extras.getInt("_wxapi_command_type"));
        }
        String appId = Uri.parse(content).getQueryParameter("appid"); // content is weixin://sendreq?appid=...
        return new AuthRequest(intent, new SendAuth.Req(extras), caller, appId);
    }

    /** User taps "Allow": SendAuth.Resp with errCode 0, the given code and the request's state. */
    public Intent approve(AuthRequest request, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = request.req.state;
        resp.lang = "zh_CN";
        resp.country = "CN";
        return respond(request, resp);
    }

    /** User taps "Deny" (or any other outcome): SendAuth.Resp with the given errCode and the request's state. */
    public Intent reject(AuthRequest request, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = request.req.state;
        return respond(request, resp);
    }

    /**
     * Sends resp back to the caller the way WeChat does: an explicit Intent to <caller>.wxapi.WXEntryActivity,
     * built by the SDK's own MMessageActV2.send from a Context that reports package com.tencent.mm.
     * Returns the Intent as started (caller then launches it, e.g. Robolectric.buildActivity(...)).
     */
    public Intent respond(AuthRequest request, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.callerPackage;     // targetClassName null -> <pkg>.wxapi.WXEntryActivity
        args.content = "weixin://sendresp?appid=" + request.appId;
        args.bundle = bundle;
        args.launchMode = ConstantsAPI.LaunchApplication.LAUNCH_MODE_USING_START_ACTIVITY;
        if (!MMessageActV2.send(asWeChat(), args)) throw new AssertionError("MMessageActV2.send failed");

        Intent sent = shadowOf(app).getNextStartedActivity();
        if (sent == null) throw new AssertionError("response intent was not started");
        return sent;
    }

    /** A Context standing for the WeChat process: same app underneath, but package name com.tencent.mm. */
    private Context asWeChat() {
        return new ContextWrapper(app) {
            @Override public String getPackageName() { return PACKAGE; }
        };
    }
}

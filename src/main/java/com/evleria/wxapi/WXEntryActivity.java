/*
 * Receives callbacks from the WeChat app through the WeChat Open SDK and forwards them to React
 * Native. Intents arriving in onCreate or onNewIntent go through IWXAPI.handleIntent, which calls
 * back onReq for messages launched from WeChat and onResp for results of earlier requests. Each of
 * those callbacks finishes the activity. onReq opens MainActivity with the message's extra info as
 * a deep link. onResp emits the response to JavaScript as the WeChat_Resp event, or parks it in
 * static fields until the ReactHost has a context.
 */
package com.evleria.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evleria.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    public IWXAPI wxApi;
    /**
     * Static so that a later instance sees a listener that is already registered and does not add
     * a second one; it is cleared in onReactContextReady.
     */
    public static ReactInstanceEventListener reactListener;
    /**
     * Holds only the latest undelivered response; a second one arriving before the context starts
     * overwrites the first.
     */
    public static BaseResp pendingResp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The false argument turns off signature checking of the calling app.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        try {
            handleWechatIntent(getIntent());
        } catch (Exception e) {
            // Any exception while handling finishes the activity, so it does not stay open without
            // having processed the callback.
            Log.e(TAG, "onCreate 处理微信回调失败", e);
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest callback rather than the intent that created
        // the activity.
        setIntent(intent);
        try {
            handleWechatIntent(intent);
        } catch (Exception e) {
            Log.e(TAG, "onNewIntent 处理微信回调失败", e);
            e.printStackTrace();
            finish();
        }
    }

    public final void handleWechatIntent(Intent intent) {
        boolean handled = wxApi.handleIntent(intent, this);
        Log.d(TAG, "handleWechatIntent handled=" + handled + ", intent=" + intent);
        // An unrecognised intent triggers neither onReq nor onResp, so the activity has to finish
        // here.
        if (!handled) {
            finish();
        }
    }

    // ==================== IWXAPIEventHandler ====================

    @Override
    public void onReq(BaseReq baseReq) {
        // Only "show message from WeChat" requests launch the app; other request types just reach
        // finish().
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && baseReq instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
            WXMediaMessage wxMediaMessage = req.message;
            String ext = wxMediaMessage != null ? wxMediaMessage.messageExt : null;

            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setClass(this, MainActivity.class);
            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (ext != null && !ext.isEmpty()) {
                launchIntent.putExtra("extInfo", ext);
                if (ext.startsWith("http") || ext.startsWith("exampleapp")) {
                    launchIntent.setData(Uri.parse(ext));
                } else {
                    launchIntent.setData(Uri.parse(
                        "exampleapp://app/wechat?extInfo=" + Uri.encode(ext)
                    ));
                }
            }
            startActivity(launchIntent);
        }

        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "收到微信 onResp, type=" + baseResp.getType()
            + ", errCode=" + baseResp.errCode
            + ", errStr=" + baseResp.errStr);
        handleResponse(baseResp);
        // Finishes whether the event was emitted or deferred, because a deferred response lives in
        // static fields, not in this instance.
        finish();
    }

    // ==================== 分发逻辑 ====================

    @SuppressWarnings("deprecation")
    public final void handleResponse(BaseResp baseResp) {
        // 从 ReactHost 获取 ReactContext
        ReactHost reactHost = findReactHost();
        // Without a ReactApplication there is nowhere to deliver the response, so it is dropped
        // after logging.
        if (reactHost == null) {
            Log.w(TAG, "ReactInstanceManager 不存在，无法分发微信回调");
            return;
        }

        ReactContext reactContext = reactHost.getCurrentReactContext();
        if (reactContext != null) {
            emitResponseToJs(reactContext, baseResp);
        } else {
            // The context is not ready yet, so the response waits here for onReactContextReady to
            // emit it.
            pendingResp = baseResp;

            // 避免重复注册监听器
            if (reactListener == null) {
                reactListener = new ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext reactContext) {
                        WXEntryActivity.this.onReactContextReady(reactHost, reactContext);
                    }
                };
                reactHost.addReactInstanceEventListener(reactListener);
            }

            // Brings MainActivity to the front and starts the host; the listener above fires once
            // the context is initialised.
            openMainActivity();
            reactHost.start();
        }
    }

    @SuppressWarnings("deprecation")
    private ReactHost findReactHost() {
        if (!(getApplication() instanceof ReactApplication)) {
            return null;
        }
        return ((ReactApplication) getApplication()).getReactHost();
    }

    /**
     * Emits the parked response once, then unregisters and clears the static listener so the next
     * deferred response registers a fresh one.
     */
    public final void onReactContextReady(ReactHost reactHost, ReactContext reactContext) {
        if (pendingResp != null) {
            emitResponseToJs(reactContext, pendingResp);
            pendingResp = null;
        }

        reactHost.removeReactInstanceEventListener(reactListener);
        reactListener = null;
    }

    /**
     * Common fields are always set. The type string and any type-specific fields come from the
     * first matching branch below, and unmatched responses get their numeric getType() as the
     * type.
     */
    public final void emitResponseToJs(ReactContext reactContext, BaseResp baseResp) {
        WritableMap params = Arguments.createMap();
        params.putInt("errCode", baseResp.errCode);
        params.putString("errStr", baseResp.errStr);
        params.putString("openId", baseResp.openId);
        params.putString("transaction", baseResp.transaction);

        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            params.putString("type", "SendAuth.Resp");
            params.putString("code", resp.code);
            params.putString("state", resp.state);
            params.putString("url", resp.url);
            params.putString("lang", resp.lang);
            params.putString("country", resp.country);
        } else if (baseResp instanceof SendMessageToWX.Resp) {
            params.putString("type", "SendMessageToWX.Resp");
        } else if (baseResp instanceof PayResp) {
            PayResp resp = (PayResp) baseResp;
            params.putString("type", "PayReq.Resp");
            params.putString("returnKey", resp.returnKey);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = resp.extMsg;
            params.putString("type", "WXLaunchMiniProgramReq.Resp");
            params.putString("extraData", extraData);
            params.putString("extMsg", extraData);
        } else if (baseResp instanceof ChooseCardFromWXCardPackage.Resp) {
            ChooseCardFromWXCardPackage.Resp resp = (ChooseCardFromWXCardPackage.Resp) baseResp;
            params.putString("type", "WXChooseInvoiceResp.Resp");
            params.putString("cardItemList", resp.cardItemList);
        } else {
            params.putString("type", String.valueOf(baseResp.getType()));
        }

        String typeStr = params.getString("type");
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("WeChat_Resp", params);
        Log.d(TAG, "微信回调已分发到 RN，type=" + typeStr);
    }

    public final void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the intent to its
        // onNewIntent and removing activities above it, rather than creating another instance.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
    }
}

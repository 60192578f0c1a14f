/*
 * Tests the WeChat answer activities by building the intent WeChat would send and launching
 * WXEntryActivity or WXPayEntryActivity with it. The intent carries the SDK's token, content,
 * version, package and checksum extras. There are three routes. With the plugin flag set and a
 * callback planted in the Wechat plugin, each answer must reach that callback as OK or as the
 * mapped error text. With no callback planted, the main activity is started. With the page viewer
 * open, share answers become toasts and the other answer types show nothing. The parallel
 * ERROR_CODES and ERRORS arrays give the expected text for each error code.
 */
package com.alsalix.AiTaiDa.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alsalix.AiTaiDa.CordovaHost;
import com.alsalix.AiTaiDa.MainActivity;
import com.alsalix.openIntent.Snippet;
import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xu.li.cordova.wechat.Wechat;

/** WeChat can't be had: the tests send the answer intent it sends, with the SDK's own checks satisfied. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    /**
     * Index i here pairs with index i of ERRORS. 7 lies outside the listed codes and is expected
     * to give the unknown-error text.
     */
    private static final int[] ERROR_CODES = {-5, -4, -3, -2, -1, 7};
    private static final String[] ERRORS = {"微信不支持", "授权失败", "发送失败", "用户点击取消并返回", "普通错误", "未知错误"};

    /**
     * Serializes the response into extras and adds what the SDK checks before it accepts an
     * answer. The activity is then run through setup, so its handling has already happened when
     * this returns.
     */
    private static Activity answer(Class<? extends EntryActivity> entry, BaseResp resp) throws Exception {
        Bundle extras = new Bundle();
        // toBundle writes the response's fields, errCode among them, under the SDK's keys, so the
        // activity can rebuild the same response type.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        String appPackage = "com.tencent.mm";
        // The checksum extra must be computed over the same content, SDK version and package put
        // into the other extras, or the SDK's check of the intent fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, appPackage)
                .putExtra(ConstantsAPI.CHECK_SUM, checksum(content, Build.SDK_INT, appPackage));
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    /** The SDK's own checksum (its class com.tencent.mm.sdk.a.a.b is hidden from javac by the class a.a). */
    private static byte[] checksum(String content, int sdkVersion, String appPackage) throws Exception {
        // Reflection finds the static method by name at run time and invokes it with no receiver;
        // it returns the checksum bytes.
        return (byte[]) Class.forName("com.tencent.mm.sdk.a.a.b").getMethod("a", String.class, int.class, String.class)
                .invoke(null, content, sdkVersion, appPackage);
    }

    /**
     * Sets the code on the given object and returns it, so a typed response can be built inline.
     */
    private static <T extends BaseResp> T withCode(T resp, int errCode) {
        resp.errCode = errCode;
        return resp;
    }

    /** The plugin's pending callback, as a request sent to WeChat leaves it. */
    private static CordovaHost.Caller pendingRequest(CordovaHost host) {
        CordovaHost.Caller caller = host.caller();
        // Writes the plugin's private field directly, leaving the state a real request leaves.
        // Wechat.instance must already exist, which pluginHost makes sure of.
        ReflectionHelpers.setField(Wechat.instance, "currentCallbackContext", caller);
        return caller;
    }

    private static CordovaHost pluginHost() {
        // Set explicitly so answers take the plugin route whatever an earlier test left in this
        // static flag.
        EntryActivity.forWechatPlugin = true;
        CordovaHost host = new CordovaHost();
        // Requesting the plugin makes Cordova create it if needed, before pendingRequest reads
        // Wechat.instance.
        host.pluginManager.getPlugin("Wechat");
        return host;
    }

    @Test
    public void answersReachThePluginsPendingCallback() throws Exception {
        CordovaHost host = pluginHost();
        CordovaHost.Caller auth = pendingRequest(host);
        SendAuth.Resp resp = withCode(new SendAuth.Resp(), 0);
        // These four values must come back unchanged in the auth result's JSON fields.
        resp.code = "CODE";
        resp.state = "STATE";
        resp.country = "CN";
        resp.lang = "zh_CN";
        Activity entry = answer(WXEntryActivity.class, resp);
        // The auth answer arrives as one JSON object message. Its four fields are joined and
        // compared in a single assertion.
        JSONObject json = new JSONObject(auth.messages().get(0));
        assertEquals("CODE STATE CN zh_CN", json.getString("code") + " " + json.getString("state") + " "
                + json.getString("country") + " " + json.getString("lang"));
        // The entry activity finishes itself after handing the answer on.
        assertTrue(entry.isFinishing());

        // A fresh caller is planted for each answer, so received.get(0) is always the result of
        // that answer alone.
        CordovaHost.Caller pay = pendingRequest(host);
        answer(WXPayEntryActivity.class, withCode(new PayResp(), 0));
        // A pay answer with code 0 must give OK status; its message is not checked.
        assertEquals(PluginResult.Status.OK.ordinal(), pay.received.get(0).getStatus());

        // Each error code, sent as a share answer, must give ERROR status with the text at the
        // same index in ERRORS.
        for (int i = 0; i < ERROR_CODES.length; i++) {
            CordovaHost.Caller caller = pendingRequest(host);
            answer(WXEntryActivity.class, withCode(new SendMessageToWX.Resp(), ERROR_CODES[i]));
            assertEquals(PluginResult.Status.ERROR.ordinal(), caller.received.get(0).getStatus());
            assertEquals(ERRORS[i], caller.messages().get(0));
        }
    }

    @Test
    public void withNoPendingCallbackTheMainActivityIsStarted() throws Exception {
        pluginHost();
        // No callback is planted on this fresh host, so the answer finds none waiting.
        answer(WXEntryActivity.class, withCode(new SendAuth.Resp(), 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The restart intent must target this app's package and MainActivity, with NEW_TASK as its
        // only flag.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), started.getPackage());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void shareAnswersToThePageViewerAreToasts() throws Exception {
        // Opening the page viewer clears the plugin flag, so the answers below take the
        // share-toast route.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Snippet.class)
                .putExtra("url", "http://messages.example/Home/Message/view/id/1").putExtra("title", "通知 1");
        Robolectric.buildActivity(Snippet.class, open).setup();

        answer(WXEntryActivity.class, withCode(new SendMessageToWX.Resp(), 0));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // Reset so that the null check below sees only what the pay and auth answers produce.
        ShadowToast.reset();
        answer(WXPayEntryActivity.class, withCode(new PayResp(), 0));
        answer(WXEntryActivity.class, withCode(new SendAuth.Resp(), 0));
        // Pay and auth answers show no toast on this route.
        assertNull(ShadowToast.getLatestToast());

        // Each error code shows, as a toast, the same text the plugin route sends as an error
        // message.
        for (int i = 0; i < ERROR_CODES.length; i++) {
            answer(WXEntryActivity.class, withCode(new SendMessageToWX.Resp(), ERROR_CODES[i]));
            assertEquals(ERRORS[i], ShadowToast.getTextOfLatestToast());
        }
    }
}

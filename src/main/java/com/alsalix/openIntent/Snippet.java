/*
 * Shows the page named by the url extra in a plain WebView, under the title extra, and offers a
 * menu item that shares that url to a WeChat chat. In onCreate it publishes itself through the
 * static instance field. It also clears EntryActivity.forWechatPlugin and registers its own IWXAPI
 * under the app id the Wechat plugin reads from config.xml. onDestroy sets the flag back to true,
 * so the flag is off only while a page viewer is alive.
 */
package com.alsalix.openIntent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsalix.AiTaiDa.wxapi.EntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.ConfigXmlParser;

import xu.li.cordova.wechat.Wechat;

/**
 * 网页查看：显示 url 页面，标题为 title；微信分享的回调由 EntryActivity 交给这里的 IWXAPI
 */
public class Snippet extends Activity {
    /**
     * Set on every onCreate and never cleared here, so it holds the most recently created viewer.
     */
    public static Snippet instance;

    private IWXAPI wxAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Cleared for this activity's lifetime; onDestroy restores it.
        EntryActivity.forWechatPlugin = false;
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("url"));

        // 与 Wechat 插件同一个 appid（config.xml 的 wechatappid）
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        // Falls back to an empty id when config.xml has no such preference.
        String appId = parser.getPreferences().getString(Wechat.WXAPPID_PROPERTY_KEY, "");
        // Passing true asks the SDK to check WeChat's signature before talking to it.
        wxAPI = WXAPIFactory.createWXAPI(this, appId, true);
        wxAPI.registerApp(appId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single item is added without an id, so onOptionsItemSelected treats any selection as
        // a share.
        menu.add("分享到微信");
        return super.onCreateOptionsMenu(menu);
    }

    // 把当前页面作为网页消息分享到微信会话，结果由 EntryActivity 以 toast 提示
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared url and title are read again from the launch intent, so they match what the
        // page shows.
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(getIntent().getStringExtra("url")));
        message.title = getIntent().getStringExtra("title");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // WXSceneSession sends to a single chat rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxAPI.sendReq(req);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Restored before the base onDestroy, so WeChat's later answers again go the plugin way.
        EntryActivity.forWechatPlugin = true;
        super.onDestroy();
    }

    /**
     * Returns the IWXAPI created in onCreate, or null if onCreate has not run.
     */
    public IWXAPI getWxAPI() {
        return wxAPI;
    }
}

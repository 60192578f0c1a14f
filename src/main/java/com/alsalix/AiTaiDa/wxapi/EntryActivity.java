/*
 * Receives WeChat SDK callbacks and routes each result to either the Cordova Wechat plugin or the
 * Snippet activity, as the static forWechatPlugin switch chooses. onCreate and onNewIntent hand
 * the intent to that side's IWXAPI, whose handleIntent calls back onReq or onResp here. In plugin
 * mode onResp turns the error code into an error or success on the plugin's current callback
 * context, with auth packing login fields into JSON; otherwise it shows a toast. onResp and onReq
 * always finish the activity.
 */
package com.alsalix.AiTaiDa.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alsalix.AiTaiDa.MainActivity;
import com.alsalix.openIntent.Snippet;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

import xu.li.cordova.wechat.Wechat;

public class EntryActivity extends Activity implements IWXAPIEventHandler {
  /**
   * Public and static, so setting it switches every later instance: true, the default, uses the
   * Wechat plugin and false uses Snippet.
   */
  public static Boolean forWechatPlugin=true;
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
        if(forWechatPlugin){
            // Without a registered API nothing can decode the intent, so the main activity opens
            // instead; this activity is not finished on this path.
            if (Wechat.instance.getWxAPI() == null) {
                startMainActivity();
            } else {
                Wechat.instance.getWxAPI().handleIntent(this.getIntent(), this);
            }
        }else{
            // There is no null check here, so Snippet.instance and its API must already exist.
            Snippet.instance.getWxAPI().handleIntent(this.getIntent(), this);
        }

  }

  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // setIntent makes getIntent return the new intent, which the Snippet branch below passes
      // instead of the parameter.
      this.setIntent(intent);
        if(forWechatPlugin){
          if (Wechat.instance.getWxAPI() == null) {
              startMainActivity();
          } else {
              Wechat.instance.getWxAPI().handleIntent(intent, this);
          }
        }else{
          Snippet.instance.getWxAPI().handleIntent(this.getIntent(),this);
        }

  }

  public void onResp(BaseResp resp) {
      Log.d("Cordova.Plugin.Wechat",resp.toString());
      if (forWechatPlugin){
        // With no pending plugin call the result has no receiver, so the main screen opens and the
        // activity closes early.
        if (Wechat.instance.getCurrentCallbackContext() == null) {
          startMainActivity();
          this.finish();
          return;
        } else {
          // Each known failure code rejects the callback with a fixed message, ERR_OK resolves it,
          // and any other code rejects it as unknown.
          switch (resp.errCode) {
          case BaseResp.ErrCode.ERR_UNSUPPORT:
            /**
             *  不支持错误（发送请求时）
             *  #define    WXErrCodeUnsupport    -5
             */
            Wechat.instance.getCurrentCallbackContext().error("微信不支持");
            break;
          case BaseResp.ErrCode.ERR_AUTH_DENIED:
            /**
             *  认证被否决
             *  #define    WXErrCodeAuthDeny    -4
             */
            Wechat.instance.getCurrentCallbackContext().error("授权失败");
            break;
          case BaseResp.ErrCode.ERR_SENT_FAILED:
            /**
             *  发送失败
             *  #define    WXErrCodeSentFail    -3
             */
            Wechat.instance.getCurrentCallbackContext().error("发送失败");
            break;
          case BaseResp.ErrCode.ERR_USER_CANCEL:
            /**
             *  用户点击取消并返回
             *  #define    WXErrCodeUserCancel    -2
             */
            Wechat.instance.getCurrentCallbackContext().error("用户点击取消并返回");
            break;
          case BaseResp.ErrCode.ERR_COMM:
            /**
             *  普通错误类型
             *  #define    WXErrCodeCommon        -1
             */
            Wechat.instance.getCurrentCallbackContext().error("普通错误");

            break;
          case BaseResp.ErrCode.ERR_OK:
            /**
             * 发送消息给微信，等待微信返回结果。
             */
            switch (resp.getType()) {
            // Login responses are answered with JSON from auth; any other successful type resolves
            // with no payload.
            case ConstantsAPI.COMMAND_SENDAUTH: // 授权登录
              auth(resp);
              break;

            default:
              Wechat.instance.getCurrentCallbackContext().success();
              break;

            }
            break;
            default:
              /**
               *  错误返回.
               */
            Wechat.instance.getCurrentCallbackContext().error("未知错误");
            break;
          }
        }
      }else{
        // Snippet mode only shows a short toast on Snippet.instance's application context; nothing
        // from the response is passed on.
        switch (resp.errCode) {
          case BaseResp.ErrCode.ERR_UNSUPPORT:
            Toast.makeText(Snippet.instance.getApplicationContext(),"微信不支持",Toast.LENGTH_SHORT).show();
            break;
          case BaseResp.ErrCode.ERR_AUTH_DENIED:
            Toast.makeText(Snippet.instance.getApplicationContext(),"授权失败",Toast.LENGTH_SHORT).show();
            break;
          case BaseResp.ErrCode.ERR_SENT_FAILED:
            /**
             *  发送失败
             *  #define    WXErrCodeSentFail    -3
             */
            Toast.makeText(Snippet.instance.getApplicationContext(),"发送失败",Toast.LENGTH_SHORT).show();
            break;
          case BaseResp.ErrCode.ERR_USER_CANCEL:
            /**
             *  用户点击取消并返回
             *  #define    WXErrCodeUserCancel    -2
             */
            Toast.makeText(Snippet.instance.getApplicationContext(),"用户点击取消并返回",Toast.LENGTH_SHORT).show();
            break;
          case BaseResp.ErrCode.ERR_COMM:
            /**
             *  普通错误类型
             *  #define    WXErrCodeCommon        -1
             */
            Toast.makeText(Snippet.instance.getApplicationContext(),"普通错误",Toast.LENGTH_SHORT).show();

            break;
          case BaseResp.ErrCode.ERR_OK:
            /**
             * 发送消息给微信，等待微信返回结果。
             */
            switch (resp.getType()) {
              // Login and payment successes stay silent; every other successful type shows the
              // success toast.
              case ConstantsAPI.COMMAND_SENDAUTH: // 授权登录，不提示
                break;
              case ConstantsAPI.COMMAND_PAY_BY_WX: // 支付，不提示
                break;
              default:
                Toast.makeText(Snippet.instance.getApplicationContext(),"分享成功",Toast.LENGTH_SHORT).show();
                break;

            }
            break;
          default:
            /**
             *  错误返回.
             */
            Toast.makeText(Snippet.instance.getApplicationContext(),"未知错误",Toast.LENGTH_SHORT).show();
            break;
        }
      }

    // Reached by every path except the early return above, which finishes on its own.
    this.finish();
  }

  /**
   * Requests from WeChat are not handled; the activity just closes.
   */
  public void onReq(BaseReq req) {
      this.finish();
  }

  protected void startMainActivity() {
      Intent intent = new Intent();

    // NEW_TASK is needed because the launch goes through the application context, not this
    // activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    Context context = this.getApplicationContext();
      intent.setPackage(context.getPackageName());
      intent.setClass(context, MainActivity.class);
    context.startActivity(intent);
  }

  protected void auth(BaseResp resp) {
    // The cast is unchecked, so this must only be called for COMMAND_SENDAUTH responses, as onResp
    // does.
    SendAuth.Resp res = (SendAuth.Resp) resp;

    Log.d("Cordova.Plugin.Wechat", res.toString());
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("code", res.code);
      jsonObject.put("state", res.state);
      jsonObject.put("country", res.country);
      jsonObject.put("lang", res.lang);
    } catch (JSONException e) {
      // A JSON error is only logged; the callback still receives whatever keys were added before
      // it.
      Log.e("Cordova.Plugin.Wechat", e.getMessage());
    }
    // Assumes a non-null callback context, which onResp checks before calling.
    Wechat.instance.getCurrentCallbackContext().success(jsonObject);
  }
}

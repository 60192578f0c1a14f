/*
 * Exposes one Cordova action that lets the web page start the native message list. The title, user
 * id and type id from the JavaScript arguments are passed on as intent extras.
 */
package com.alsalix.openIntent;

import android.content.Intent;

import com.alsalix.MessageList.MessageList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 网页打开原生页面：messageList [title, userId, typeId] 打开消息列表
 */
public class OpenIntent extends CordovaPlugin {
    // 打开原生页面时标题的 extra 名
    public static final String extraTitle = "title";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("messageList")) {
            Intent intent = new Intent(cordova.getActivity(), MessageList.class);
            // Arguments are read by position. A missing index throws JSONException out of execute
            // before any activity starts.
            intent.putExtra(extraTitle, args.getString(0));
            intent.putExtra("userId", args.getString(1));
            intent.putExtra("typeId", args.getString(2));
            cordova.getActivity().startActivity(intent);
            // Success is sent as soon as the start is requested, not when the list appears.
            callbackContext.success();
            return true;
        }
        // Any other action returns false, which Cordova reports to the page as an invalid action.
        return false;
    }
}

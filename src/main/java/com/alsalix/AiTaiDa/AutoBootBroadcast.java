/*
 * Answers any broadcast it receives by opening the push library's PushActivity in a new task, then
 * starting AutoBootService.
 */
package com.alsalix.AiTaiDa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.ui.PushActivity;

public class AutoBootBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent pushActivityIntent = new Intent(context,PushActivity.class); // 要启动的Activity
        // A receiver's context is not an Activity, so starting one needs NEW_TASK.
        pushActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pushActivityIntent);
        context.startService(new Intent(context, AutoBootService.class));
    }
}

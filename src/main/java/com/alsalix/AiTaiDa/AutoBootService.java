/*
 * Runs as a started service that cannot be bound; when created it only fetches the system
 * notification manager and a compat notification builder.
 */
package com.alsalix.AiTaiDa;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class AutoBootService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service works only through startService.
        return null;
    }

    @Override
    public void onCreate() {

        //通过notification的创建一个notificationManager
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
    }
}

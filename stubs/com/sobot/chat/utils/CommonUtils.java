// Small replacement for the customer-service chat SDK's helper (com.sobot.chat), which no registry
// serves here: only the permission check that the app calls.
package com.sobot.chat.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class CommonUtils {
    /** Whether the app holds the permission; when it does not, asks the activity for it. */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[] {permission}, requestCode);
        return false;
    }
}

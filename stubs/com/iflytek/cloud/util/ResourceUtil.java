// Stand-in for the speech cloud service's SDK (com.iflytek.cloud), which no registry serves here:
// the path of an offline resource, as a URL of the app's assets.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE {
        assets
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return "file:///android_asset/" + path;
    }
}

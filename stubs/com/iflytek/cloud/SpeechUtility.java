// Stand-in for the speech cloud service's SDK (com.iflytek.cloud), which no registry serves here:
// the service's entry point, created with the app's "appid=..." parameters.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}

/*
 * Starts the Cordova host activity and loads its configured launch page into the web view.
 */
package com.alsalix.AiTaiDa;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first because it reads config.xml, which sets launchUrl.
        super.onCreate(savedInstanceState);
        // config.xml 中 <content src="index.html" /> 的启动页
        loadUrl(launchUrl);
    }
}

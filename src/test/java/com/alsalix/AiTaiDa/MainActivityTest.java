/*
 * Checks that launching the app registers the SpeakNative and Wechat plugins named in config.xml
 * with Cordova's plugin manager.
 */
package com.alsalix.AiTaiDa;

import static org.junit.Assert.assertTrue;

import com.alsalix.voice.speaknative.SpeakNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginsOfConfigXml() {
        CordovaHost host = new CordovaHost();
        // getPlugin creates a plugin on first request, so these checks also prove both classes can
        // be built.
        assertTrue(host.pluginManager.getPlugin("SpeakNative") instanceof SpeakNative);
        assertTrue(host.pluginManager.getPlugin("Wechat") instanceof Wechat);
    }
}

/*
 * Test helper that builds MainActivity through its full lifecycle and exposes its Cordova web view
 * and plugin manager. Caller, a CallbackContext, records each result that arrives while the
 * callback is still open, so tests can assert on what the page would receive.
 */
package com.alsalix.AiTaiDa;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The app as Android starts it, and a caller's CallbackContext on its web view. */
public class CordovaHost {
    /**
     * setup() runs create, start and resume, so the web view and config.xml's plugins exist when
     * the next fields read them.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Field initializers run in order: webView needs activity, and pluginManager needs webView.
     */
    public final CordovaWebView webView =
            ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    public final PluginManager pluginManager = webView.getPluginManager();

    public Caller caller() {
        return new Caller(webView);
    }

    /** Records what reaches the page: the host drops results after one that does not keep the callback. */
    public static class Caller extends CallbackContext {
        /**
         * Results in arrival order; index 0 is the first one sent to this caller.
         */
        public final List<PluginResult> received = new ArrayList<PluginResult>();

        Caller(CordovaWebView webView) {
            super("caller", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Checked before the super call, which may mark the callback finished. The result that
            // closes it is still recorded, but later ones are not.
            if (!isFinished()) {
                received.add(pluginResult);
            }
            super.sendPluginResult(pluginResult);
        }

        public List<String> messages() {
            List<String> messages = new ArrayList<String>();
            for (PluginResult result : received) {
                // String results are unwrapped to their raw text; other types come back in their
                // encoded form, such as JSON text for an object.
                messages.add(result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? result.getStrMessage() : result.getMessage());
            }
            return messages;
        }
    }
}

// Stand-in for the speech cloud service's SDK (com.iflytek.cloud), which no registry serves here,
// with its speaker: speaking a text reports its begin, its progress character by character at the
// "speed" parameter's pace, and its completion to the listener on the main thread. A destroyed
// speaker speaks no more.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    private final Map<String, String> params = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        synthesizer.handler.post(new Runnable() {
            public void run() {
                listener.onInit(0);
            }
        });
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        if (destroyed) {
            return -1;
        }
        handler.removeCallbacksAndMessages(null);
        String speed = params.get("speed");
        // speed 50 (the default) speaks 5 characters a second
        long charMillis = 10000L / (speed == null ? 50 : Math.max(1, Integer.parseInt(speed)));
        handler.post(new Runnable() {
            public void run() {
                listener.onSpeakBegin();
            }
        });
        for (int i = 1; i <= text.length(); i++) {
            final int endPos = i;
            handler.postDelayed(new Runnable() {
                public void run() {
                    listener.onSpeakProgress(endPos * 100 / text.length(), endPos - 1, endPos);
                }
            }, charMillis * i);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                listener.onCompleted(null);
            }
        }, charMillis * text.length());
        return 0;
    }

    /** Stops speaking: nothing more is reported. */
    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        stopSpeaking();
        destroyed = true;
        return true;
    }
}

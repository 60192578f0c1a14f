// Stand-in for the speech cloud service's SDK (com.iflytek.cloud), which no registry serves here,
// with its microphone. As in the service, there is one recognizer at a time. Listening reports the
// begin of speech, stopListening the end of speech; the dictation results come from the service,
// which here is whoever calls deliverResult (a test playing the service).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        return recognizer;
    }

    public static synchronized SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    /** Accepts a setting: the stand-in's dictation (results from deliverResult) depends on none. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        return 0;
    }

    public void stopListening() {
        final RecognizerListener current = listener;
        if (current != null) {
            handler.post(new Runnable() {
                public void run() {
                    current.onEndOfSpeech();
                }
            });
        }
    }

    /** The service's answer for the current dictation: a result in its JSON form. */
    public void deliverResult(final String json, final boolean isLast) {
        final RecognizerListener current = listener;
        handler.post(new Runnable() {
            public void run() {
                current.onResult(new RecognizerResult(json), isLast);
            }
        });
        if (isLast) {
            listener = null;
        }
    }
}

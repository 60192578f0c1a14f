/*
 * Tests the SpeakNative Cordova plugin through the running app. It covers init settings and the
 * volume reply, speak ending with an end event, cancel, and silence holding the music stream at
 * zero. It also covers setting the volume as a fraction, dictation delivering cumulative text,
 * permission refusal and unknown actions. SpeechRecognizer.getRecognizer().deliverResult lets the
 * test push dictation results, and speech time passes by idling the main looper for whole seconds.
 */
package com.alsalix.voice.speaknative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.alsalix.AiTaiDa.CordovaHost;
import com.iflytek.cloud.SpeechRecognizer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeakNativeTest {
    /**
     * The one message a finished speak sends to its caller.
     */
    private static final String END = "{\"type\":\"end\"}";
    private CordovaHost host;
    private CordovaPlugin plugin;
    private AudioManager audio;

    @Before
    public void startApp() {
        host = new CordovaHost();
        plugin = host.pluginManager.getPlugin("SpeakNative");
        audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private CordovaHost.Caller execute(String action, String args) throws JSONException {
        CordovaHost.Caller caller = host.caller();
        // Every action under test must be handled, so execute returns true.
        assertTrue(plugin.execute(action, args, caller));
        // Idling runs the work the action posted to the main thread before the caller is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return caller;
    }

    private static void speakFor(int seconds) {
        // Advances the main looper's clock by whole seconds so timed speech events can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String iatResult(int sn, String word) {
        // Builds one dictation result in the service's JSON shape, with sn as its sequence number
        // and one segment holding a single candidate word.
        return "{\"sn\":" + sn + ",\"ls\":false,\"bg\":0,\"ed\":0,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0.0,\"w\":\"" + word + "\"}]}]}";
    }

    private static void serviceHears(String json, boolean isLast) {
        // isLast marks the final result of a dictation.
        SpeechRecognizer.getRecognizer().deliverResult(json, isLast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAnswersWithTheMusicVolumeAndTakesEachGivenSetting() throws JSONException {
        // With music volume 6, init replies with that index in its success text.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        assertEquals(Collections.singletonList("NativeSpeak init success currentVolume:6"),
                execute("init", "[{\"VOICE_NAME\":\"xiaoyan\"}]").messages());

        // A second init with other keys is accepted, and speak still ends normally afterwards.
        execute("init", "[{\"SPEED\":\"100\",\"VOLUME\":\"60\"}]");
        CordovaHost.Caller speaking = execute("speak", "[{\"text\":\"今天天气很好\"}]");
        speakFor(1);
        assertEquals(Collections.singletonList(END), speaking.messages());
    }

    @Test
    public void speakEndsWithTheEndEventToItsCallerAndCancelStopsIt() throws JSONException {
        execute("init", "[{}]");
        CordovaHost.Caller speaking = execute("speak", "[{\"text\":\"你好\"}]");
        // A call to another action between speak and its end must not take the speak caller's
        // event.
        execute("getSystemVolume", "[]");
        speakFor(5);
        assertEquals(Collections.singletonList(END), speaking.messages());

        CordovaHost.Caller cancelled = execute("speak", "[{\"text\":\"今天天气很好\"}]");
        CordovaHost.Caller cancel = execute("cancel", "[]");
        speakFor(5);
        // A cancelled speak sends nothing, and cancel itself sends no result.
        assertEquals(Collections.emptyList(), cancelled.messages());
        assertEquals(Collections.emptyList(), cancel.messages());
        // After cancel, a new speak works and ends normally.
        CordovaHost.Caller again = execute("speak", "[{\"text\":\"你好\"}]");
        speakFor(5);
        assertEquals(Collections.singletonList(END), again.messages());
    }

    @Test
    public void silenceKeepsTheMusicStreamAtZeroWhileSpeakingAndRestores() throws JSONException {
        execute("init", "[{}]");
        // Turning silence on drops the music volume to 0 at once.
        execute("silence", "[{\"silence\":true}]");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        execute("speak", "[{\"text\":\"你好\"}]");
        // Raising the volume mid-speech does not last: it reads 0 after speaking, so silence keeps
        // the stream at zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        speakFor(5);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Turning silence off restores the volume given as systemVolume.
        execute("silence", "[{\"silence\":false,\"systemVolume\":9}]");
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void systemVolumeIsSetAsAFractionAndReadAsTheIndex() throws JSONException {
        // With a maximum of 15, the fraction 0.5 gives 7.5, stored as index 7.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        execute("setSystemVolume", "[0.5]");
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // getSystemVolume replies with the index as a string.
        assertEquals(Collections.singletonList("7"), execute("getSystemVolume", "[]").messages());
    }

    @Test
    public void dictationReachesItsCallerAndEachDictationStartsEmpty() throws JSONException {
        // startListen needs the record-audio permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CordovaHost.Caller start = execute("startListen", "[]");
        execute("getSystemVolume", "[]");
        serviceHears(iatResult(1, "今天"), false);
        serviceHears(iatResult(2, "天气"), false);
        // The start caller first gets the recording-started text, then the whole text so far after
        // each result: 今天, then 今天天气.
        assertEquals(Arrays.asList("开始录音", "今天", "今天天气"), start.messages());

        // stopListen replies with the recording-ended text, and the final result goes to this
        // caller, not the start caller.
        CordovaHost.Caller stop = execute("stopListen", "[]");
        serviceHears(iatResult(3, "。"), true);
        assertEquals(Arrays.asList("结束录音", "今天天气。"), stop.messages());
        // The last result closes the stop caller's callback.
        assertTrue(stop.isFinished());

        CordovaHost.Caller again = execute("startListen", "[]");
        // A new dictation starts from empty text, so the result is 明天 alone.
        serviceHears(iatResult(1, "明天"), true);
        assertEquals(Arrays.asList("开始录音", "明天"), again.messages());
    }

    @Test
    public void startListenWithoutRecordPermissionIsRefused() throws JSONException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without permission startListen returns false and shows a toast saying recording is not
        // enabled.
        assertFalse(plugin.execute("startListen", "[]", host.caller()));
        assertEquals("没有开启录音功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownActionIsNotHandled() throws JSONException {
        // An unknown action returns false.
        assertFalse(plugin.execute("record", "[]", host.caller()));
    }

    @Test
    public void unparsableResultGivesTheWordsReadSoFar() {
        // The second segment's cw is empty, so reading cw[0] throws and the first word is kept;
        // input that is not JSON gives empty text.
        assertEquals("今天", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"今天\"}]},{\"cw\":[]}]}"));
        assertEquals("", JsonParser.parseIatResult("not json"));
    }
}

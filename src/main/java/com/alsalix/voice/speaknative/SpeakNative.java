/*
 * Bridges JavaScript calls from a Cordova page to a cloud speech SDK for text-to-speech and
 * dictation, and to Android's media-stream volume. execute dispatches on the action name. "init"
 * builds the synthesizer through setParms and must run before "speak" or "cancel", because mTts
 * stays null until then. A speak call stores its callback, which the synthesis listener answers
 * once playback completes. startListen clears earlier results and starts a recognizer whose
 * listener merges partial results and streams them to the stored listen callback. silence sets a
 * static flag that the synthesis progress listener reads to hold the volume at zero.
 */
package com.alsalix.voice.speaknative;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.sobot.chat.utils.CommonUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cordova 插件执行顺序 先执行 initialize 接口 、再去操作 execute
 */
public class SpeakNative extends CordovaPlugin {

  public static CordovaInterface myCordova;

  // 静音标志
  private static boolean silenceFlag = false;

  // 语音合成对象
  SpeechSynthesizer mTts = null;
  // 语音识别对象
  SpeechRecognizer mIat = null;

  /**
   * Read by the UI-thread success at the end of setParms, by getSystemVolume's reply and by
   * silence's error path, so each of these answers whichever call came last.
   */
  private CallbackContext callbackContext = null;
  // 发音、录音各自的回调，其他操作不会替换
  private CallbackContext speakCallbackContext = null;
  /**
   * Null until the first startListen or stopListen; sendResult and onError write to it, so it has
   * to be set before a recognizer starts reporting.
   */
  private CallbackContext listenCallbackContext = null;

  private boolean has_record_audio_permission = false; // 判断有无录音、判断权限

  // 用HashMap存储听写结果
  private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

  /**
   * 初始化监听器。
   */
  private InitListener mTtsInitListener = new InitListener() {
    // Init status codes from both the synthesizer and every recognizer are ignored, so a failed
    // SDK start shows up only when a later call fails.
    @Override
    public void onInit(int code) {
    }
  };

  /**
   * 合成回调监听。
   */
  private SynthesizerListener mSynListener = new SynthesizerListener() {
    public void onSpeakBegin() {
    }

    public void onSpeakPaused() {
    }

    public void onSpeakResumed() {
    }

    public void onBufferProgress(int percent, int beginPos, int endPos,
                                 String info) {
    }

    // The stream volume is forced back to 0 on every progress tick, so a volume change made during
    // playback in silent mode lasts only until the next tick.
    public void onSpeakProgress(int percent, int beginPos, int endPos) {
      // 静音模式下播放过程中保持系统音量为0
      if (silenceFlag) {
        setSystemVolume(0);
      }
    }

    // The error argument is not checked: a failed synthesis still sends the same "end" event as a
    // finished one.
    public void onCompleted(SpeechError error) {

      fireEndEvent(speakCallbackContext, "end");
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
    }
  };

  /**
   * 语音识别回调
   */
  private RecognizerListener mRecoListener = new RecognizerListener() {
    @Override
    public void onResult(RecognizerResult results, boolean isLast) {

      // The text and the sn field come from the same result JSON; if that JSON fails to parse, sn
      // stays null and the text is stored under a null key.
      String text = JsonParser.parseIatResult(results.getResultString());
      String sn = null;
      try {
        JSONObject resultJson = new JSONObject(results.getResultString());
        sn = resultJson.optString("sn");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Entries are keyed by sn, and a repeated sn overwrites its text in place. The LinkedHashMap
      // keeps first-insertion order, so sn "1" → "a" then sn "2" → "b" yields "ab".
      mIatResults.put(sn, text);
      StringBuffer resultBuffer = new StringBuffer();
      for (String key : mIatResults.keySet()) {
        resultBuffer.append(mIatResults.get(key));
      }
      // The whole merged text is resent each time, not just the new piece, and the callback stays
      // open until the last result closes it.
      sendResult(resultBuffer.toString(), !isLast);
    }

    @Override
    public void onError(SpeechError error) {
      // Unlike sendResult, this does not set keepCallback, so the listen callback is finished by
      // the first error.
      listenCallbackContext.error(error.getPlainDescription(true));
    }

    @Override
    public void onBeginOfSpeech() {
      // Start and end markers go through the same kept-open callback as the text, so the page
      // tells them apart by their string content.
      sendResult("开始录音", true);
    }

    @Override
    public void onEndOfSpeech() {
      sendResult("结束录音", true);
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }

    @Override
    public void onVolumeChanged(int arg0, byte[] arg1) {

    }

  };

  public boolean execute(String action, JSONArray args,
                         CallbackContext callback) throws JSONException {
    // Every call replaces the stored callback; the synthesis listener reports to the last "speak"
    // call and the recognition listener to the last "startListen" or "stopListen" call.
    this.callbackContext = callback;
    // setParms answers asynchronously on the UI thread; execute still returns true at once.
    if (action.equals("init")) { // 初始化设置参数[回调异步执行]
      JSONObject parms = args.getJSONObject(0);
      setParms(parms);
    } else if (action.equals("speak")) { // 发音
      JSONObject obj = args.getJSONObject(0);
      String text = obj.getString("text");
      speakCallbackContext = callback;
      // Replacing speakCallbackContext before starting means a new speak call takes over the "end"
      // event from any earlier one.
      mTts.startSpeaking(text, mSynListener);
    } else if (action.equals("cancel")) { // 取消发音
      mTts.stopSpeaking();
    } else if (action.equals("silence")) { // 静音播放
      silence(args.getJSONObject(0));
    } else if (action.equals("setSystemVolume")) { // 设置音量,音量取值范围[0-1]
      // The argument is a fraction of the stream maximum, not an index; see setSystemVolume.
      setSystemVolume(args.getDouble(0));
    } else if (action.equals("getSystemVolume")) {
      callbackContext.success(getSystemVolume());
    } else if (action.equals("startListen")) { // 语音识别,开始录音[回调异步执行]
      // Returning false makes Cordova treat the call as unhandled, and the toast is the only
      // notice shown on the device.
      has_record_audio_permission = CommonUtils.checkPermission(cordova.getActivity(), Manifest.permission.RECORD_AUDIO, 0xc1);
      if (!has_record_audio_permission) {
        Toast.makeText(cordova.getActivity(), "没有开启录音功能", 1000).show();
        return false;
      }
      // Without the clear, entries from the previous session whose sn values are not reused would
      // stay in the map and be prepended to the new text.
      mIatResults.clear(); // 每次听写的 sn 从 1 开始
      listenCallbackContext = callback;
      // The recognizer lives only in this local variable; the mIat field is left unchanged.
      SpeechRecognizer mIat = SpeechRecognizer.createRecognizer(cordova.getActivity(), mTtsInitListener);
      mIat.setParameter("params", null);
      mIat.setParameter("engine_type", "cloud");
      mIat.setParameter("result_type", "json");
      mIat.setParameter("language", "zh_cn");
      mIat.setParameter("accent", "mandarin ");
      // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
      mIat.setParameter("vad_bos", "4000");
      // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
      mIat.setParameter("vad_eos", "3000");
      // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
      mIat.setParameter("asr_ptt", "1");
      // listenCallbackContext is set above before this call, so the first onBeginOfSpeech or
      // onResult has a callback to write to.
      mIat.startListening(mRecoListener);
    } else if (action.equals("stopListen")) { // 语音识别,停止录音[回调异步执行]
      // Replacing the callback here sends any further recognizer output to this call rather than
      // to the startListen call.
      listenCallbackContext = callback;
      SpeechRecognizer mIat = SpeechRecognizer.createRecognizer(cordova.getActivity(), mTtsInitListener);
      mIat.setParameter("params", null);
      mIat.setParameter("engine_type", "cloud");
      mIat.setParameter("result_type", "json");
      mIat.setParameter("language", "zh_cn");
      mIat.setParameter("accent", "mandarin ");
      // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
      mIat.setParameter("vad_bos", "4000");
      // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
      mIat.setParameter("vad_eos", "3000");
      // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
      mIat.setParameter("asr_ptt", "1");
      mIat.stopListening();
    } else {
      return false;
    }

    return true;
  }

  /**
   * 初始化自定义的参数 VOICE_NAME 发音人，默认为“xiaoyan”
   *
   * <p>
   * SPEED 语速，默认为50. PITCH 音调，默认为50.
   * VOLUME 音量，默认为80.
   * KEY_REQUEST_FOCUS 播放合成音频时是否请求音频焦点，默认为true
   */
  public void setParms(JSONObject parms) {
    Context context = cordova.getActivity();

    String appid = "YOUR_APP_ID";
    // The SDK utility is created before createSynthesizer, so the synthesizer is built after the
    // app id has been passed to the SDK.
    SpeechUtility.createUtility(context, "appid=" + appid);
    // 初始化合成对象
    mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);

    mTts.setParameter("engine_type", "cloud");
    String VOICE_NAME = "xiaoyan";
    String PITCH = "50";
    String SPEED = "50";
    String VOLUME = "80";
    String KEY_REQUEST_FOCUS = "true";
    // Each key that parms holds replaces its default; a missing key keeps its default.
    try {
      // Android's getString turns a numeric value into text, so {"SPEED": 70} gives "70". If one
      // getString throws, the keys already read stay applied and the rest keep their defaults.
      if (parms.has("VOICE_NAME")) VOICE_NAME = parms.getString("VOICE_NAME");
      if (parms.has("SPEED")) SPEED = parms.getString("SPEED");
      if (parms.has("PITCH")) PITCH = parms.getString("PITCH");
      if (parms.has("VOLUME")) VOLUME = parms.getString("VOLUME");
      if (parms.has("KEY_REQUEST_FOCUS")) KEY_REQUEST_FOCUS = parms.getString("KEY_REQUEST_FOCUS");
    } catch (JSONException e) {
    }
    // 设置在线合成发音人
    mTts.setParameter("voice_name", VOICE_NAME);
    mTts.setParameter("pitch", PITCH);
    // 设置合成语速
    mTts.setParameter("speed", SPEED);
    // 设置合成音量
    mTts.setParameter("volume", VOLUME);
    // 设置播放器音频流类型
    mTts.setParameter("stream_type", "3");
    // 设置播放合成音频是否请求音频焦点
    mTts.setParameter("request_audio_focus", KEY_REQUEST_FOCUS);
    mTts.setParameter("language", "zh_cn");

    // 初始化回调
    cordova.getActivity().runOnUiThread(new Runnable() {
      // The reply reports the raw stream volume index from getSystemVolume, not a 0–1 fraction.
      public void run() {

        callbackContext.success("NativeSpeak init success currentVolume:"
            + getSystemVolume());
      }
    });

  }

  /**
   * 资源文件
   *
   * <p>
   * 离线合成资源路径：assets目录下的tts/common.jet（合成通用资源）、tts/xiaoyan.jet（发音人资源）
   */
  private String getResourcePath(Context context) {
    StringBuffer tempBuffer = new StringBuffer();
    // 合成通用资源
    tempBuffer.append(ResourceUtil.generateResourcePath(context,
        ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"));
    tempBuffer.append(";");
    // 发音人资源
    tempBuffer.append(ResourceUtil.generateResourcePath(context,
        ResourceUtil.RESOURCE_TYPE.assets, "tts/xiaoyan.jet"));
    return tempBuffer.toString();
  }

  // 开始、结束录音和中间结果保留回调，最后一个结果结束回调
  private void sendResult(String message, boolean keepCallback) {
    // keepCallback true leaves the JavaScript callback open for more results; false lets Cordova
    // release it after this message.
    PluginResult result = new PluginResult(PluginResult.Status.OK, message);
    result.setKeepCallback(keepCallback);
    listenCallbackContext.sendPluginResult(result);
  }

  private void fireEndEvent(CallbackContext callbackContext, String type) {
    JSONObject event = new JSONObject();
    try {
      // The event is always {"type": type}; fireEndEvent is called only with "end".
      event.put("type", type);
    } catch (JSONException e) {
    }
    callbackContext.success(event);
    callbackContext.error(event);
  }

  /**
   * 静音
   *
   * <p>
   * 设置是否静音 silence 是否静音 true|false，systemVolume 取消静音时恢复的音量
   *
   * @param parms
   */
  public void silence(JSONObject parms) {
    AudioManager am = (AudioManager) cordova.getActivity().getSystemService(
        Context.AUDIO_SERVICE);
    try {
      // If "silence" is missing, the JSONException is caught and sent as the error, and neither the
      // volume nor the flag changes. If "systemVolume" is missing when unmuting, the volume stays
      // at 0 and the flag stays true.
      if (parms.getBoolean("silence")) {
        // 静音模式
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The flag is static, so every instance of the plugin shares it, and onSpeakProgress keeps
        // muting while it is true.
        silenceFlag = true;
      } else {
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
            parms.getInt("systemVolume"), 0);
        silenceFlag = false;
      }
    } catch (JSONException e) {
      callbackContext.error(e.getMessage());
    }
  }

  /**
   * 设置系统音量
   *
   * @param volume 音量大小[0~1]
   */
  public void setSystemVolume(double volume) {
    // The fraction is scaled by the stream maximum and truncated by the int cast. With a maximum
    // of 15, 0.5 gives 7.5 and then 7, and 1.0 gives 15.
    AudioManager am = (AudioManager) cordova.getActivity().getSystemService(
        Context.AUDIO_SERVICE);
    am.setStreamVolume(AudioManager.STREAM_MUSIC,
        (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume),
        0);
  }

  /**
   * 获取系统音量大小
   */
  public int getSystemVolume() {
    AudioManager am = (AudioManager) cordova.getActivity().getSystemService(
        Context.AUDIO_SERVICE);
    // This returns an index between 0 and the stream maximum. That is the form silence expects for
    // systemVolume, while setSystemVolume expects a fraction.
    return am.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * 提示
   */
  public void showTip(String str) {
    Toast mToast = Toast.makeText(cordova.getActivity(), "", Toast.LENGTH_SHORT);
    mToast.setText(str);
    mToast.show();
  }

}

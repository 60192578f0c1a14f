/*
 * Turns one speech-dictation result in JSON into plain text by joining the first candidate word of
 * each segment.
 */
package com.alsalix.voice.speaknative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析语音听写结果
 */
public class JsonParser {

  /**
   * 听写结果：每个 ws 取第一个候选词 cw[0].w，按顺序拼接；解析失败时返回已读到的部分
   */
  public static String parseIatResult(String json) {
    StringBuffer ret = new StringBuffer();
    try {
      JSONArray words = new JSONObject(json).getJSONArray("ws");
      for (int i = 0; i < words.length(); i++) {
        // Only cw[0] is read. An empty cw array throws, so the loop ends and the words appended so
        // far are returned.
        ret.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return ret.toString();
  }
}

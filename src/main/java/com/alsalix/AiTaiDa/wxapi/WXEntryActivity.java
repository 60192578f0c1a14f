/*
 * Gives EntryActivity the wxapi.WXEntryActivity name that the WeChat SDK looks up.
 */
package com.alsalix.AiTaiDa.wxapi;

public class WXEntryActivity extends EntryActivity {}

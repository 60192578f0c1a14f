/*
 * Gives EntryActivity the wxapi.WXPayEntryActivity name used for WeChat payment results.
 */
package com.alsalix.AiTaiDa.wxapi;

public class WXPayEntryActivity extends EntryActivity {}

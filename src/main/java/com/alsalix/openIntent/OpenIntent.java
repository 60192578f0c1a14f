package com.alsalix.openIntent;

public class OpenIntent {
    // 打开原生页面时标题的 extra 名
    public static final String extraTitle = "title";
}

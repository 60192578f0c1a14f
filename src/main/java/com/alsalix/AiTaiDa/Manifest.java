/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.alsalix.AiTaiDa;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.alsalix.AiTaiDa.permission.JPUSH_MESSAGE";
    }
}

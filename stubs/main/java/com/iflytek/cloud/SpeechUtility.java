/*
 * Stand-in for the speech cloud SDK's SpeechUtility, which is not served: keeps the app id that
 * createUtility is given, for SpeechRecognizer.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static volatile String sAppId = "";

    /** @param params "appid=..." */
    public static SpeechUtility createUtility(Context context, String params) {
        int start = params.indexOf("appid=");
        int end = params.indexOf(',', start);
        sAppId = start < 0 ? "" : params.substring(start + "appid=".length(), end < 0 ? params.length() : end);
        return new SpeechUtility();
    }

    static String getAppId() {
        return sAppId;
    }
}

/*
 * Stand-in for the speech cloud SDK's RecognizerResult, which is not served: holds the result JSON.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}

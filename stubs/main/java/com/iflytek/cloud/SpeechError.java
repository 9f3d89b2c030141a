/*
 * Stand-in for the speech cloud SDK's SpeechError, which is not served.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(String description) {
        super(description);
    }
}

/*
 * Stand-in for the speech cloud SDK's InitListener, which is not served: only what
 * me.gamelink.GLSpeechRecognizer uses.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}

/*
 * Stand-in for the speech cloud SDK's SpeechRecognizer, a cloud service that can't be had here.
 * It recognises no speech: a session's result is one word giving the length of the 16-bit mono PCM
 * it received, e.g. "1.20s", in the SDK's result JSON.
 */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeechRecognizer {
    /** Init code when createUtility was given no app id. */
    public static final int ERROR_NO_APPID = 1;

    private final int mInitCode;
    private final Map<String, String> mParameters = new HashMap<String, String>();
    private RecognizerListener mListener;
    private long mAudioBytes;

    private SpeechRecognizer(int initCode) {
        mInitCode = initCode;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer(SpeechUtility.getAppId().isEmpty() ? ERROR_NO_APPID : 0);
        if (listener != null) {
            listener.onInit(recognizer.mInitCode);
        }
        return recognizer;
    }

    /** "params" with null clears every parameter; "sample_rate" (16-bit mono) times the audio. */
    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParameters.clear();
        } else {
            mParameters.put(key, value);
        }
        return true;
    }

    /** @return 0, or the init code when the recognizer did not initialise (no session starts) */
    public synchronized int startListening(RecognizerListener listener) {
        if (mInitCode != 0) {
            return mInitCode;
        }
        mListener = listener;
        mAudioBytes = 0;
        return 0;
    }

    public synchronized boolean isListening() {
        return mListener != null;
    }

    public synchronized int writeAudio(byte[] buffer, int offset, int length) {
        // Only length is counted and the bytes and offset are never read, whereas the SDK
        // recognises the audio they hold.
        mAudioBytes += length;
        return 0;
    }

    public void stopListening() {
        RecognizerListener listener;
        long audioBytes;
        int sampleRate;
        synchronized (this) {
            listener = mListener;
            audioBytes = mAudioBytes;
            mListener = null;
            String rate = mParameters.get("sample_rate");
            sampleRate = rate == null ? 16000 : Integer.parseInt(rate);
        }
        if (listener == null) {
            return;
        }
        if (audioBytes == 0) {
            listener.onError(new SpeechError("no audio"));
            return;
        }
        try {
            String word = String.format(Locale.US, "%.2fs", audioBytes / (2.0 * sampleRate));
            JSONObject result = new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray()
                    .put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word).put("sc", 0)))));
            listener.onResult(new RecognizerResult(result.toString()), true);
        } catch (Exception ex) {
            listener.onError(new SpeechError(ex.getMessage()));
        }
    }
}

/*
 * Wraps one com.iflytek.cloud SpeechRecognizer for dictation from audio the caller feeds in, and
 * reports the text back through GameLink. init creates the recognizer once; startRecognizing
 * clears earlier results and starts listening; feedData writes PCM while listening;
 * stopRecognizing ends input. Partial results are merged in arrival order, and the last result, or
 * an error, sends a RECOGNIZATION_FINISH event tagged with the key given to startRecognizing.
 */
package me.gamelink;

import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  @desc   info: adapt science voice input lib
 **/

public class GLSpeechRecognizer {
    private String mSpeechResult = "";
    /**
     * Cleared on end of speech, error or stop, so feedData stops writing even before the
     * recognizer stops listening.
     */
    private volatile Boolean canWriteAudio = false;
    private SpeechRecognizer mSpeechRecognizer = null;
    private static GLSpeechRecognizer mInstance = null;
    private GameLink gameLink = GameLink.getInstance();
    
    public static GLSpeechRecognizer getInstance() {
        if (mInstance == null) {
            mInstance = new GLSpeechRecognizer();
        }
        return mInstance;
    }

    private InitListener mInitListener;
    private RecognizerListener recognizerListener;
    
    /**
     * Keyed by each result's sn; a repeated sn replaces its text in its original position.
     */
    private  HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private void parseResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the JSON cannot be parsed sn is null, which LinkedHashMap accepts. The text is
        // rebuilt each time: sn 1 "hello" then sn 2 "world" gives "helloworld".
        mIatResults.put(sn, text);
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        mSpeechResult = resultBuffer.toString();
    }

    /**
     * audio_source -1 pairs with feedData's writeAudio calls, and the fed PCM is declared as 16000
     * Hz.
     */
    public void setParam() {

        mSpeechRecognizer.setParameter("params", null);
        mSpeechRecognizer.setParameter("domain", "iat");
        mSpeechRecognizer.setParameter("audio_source", "-1");
        mSpeechRecognizer.setParameter("language", "zh_cn");
        mSpeechRecognizer.setParameter("sample_rate", "16000");

    }
    
    /**
     * Returns at once once the recognizer exists, so a later appID is ignored.
     */
    public void init(String appID)
    {
        if (mSpeechRecognizer != null)
        {
            return;
        }
        
        mInitListener = new InitListener() {
            @Override
            public void onInit(int code) {
                if (code != 0) {
                    Log.e("GameLink", "语音识别初始化失败");
                }
            }
        };
        recognizerListener = new RecognizerListener() {

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onError(SpeechError error) {
                // Posts an empty string rather than partial text, since postResult maps null to
                // "".
                canWriteAudio = false;
                mSpeechResult = null;
                postResult();
            }

            @Override
            public void onEndOfSpeech() {
                canWriteAudio = false;
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                parseResult(results);
                // Earlier results only accumulate; the last one posts the merged text.
                if (isLast) {
                    postResult();
                }
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }
        };
        
        SpeechUtility.createUtility(gameLink.getContext(), "appid=" + appID);
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(gameLink.getContext(), mInitListener);
        setParam();
    }

    private String muKey = "";
    
    public void startRecognizing(String ukey) {
        
        if (mSpeechRecognizer == null)  return;
        
        // Reset before listening so an earlier session's text does not reach this one's event.
        mSpeechResult = "";
        muKey = ukey;
        mIatResults.clear();
        canWriteAudio = true;
        mSpeechRecognizer.startListening(recognizerListener);
        
    }
    
    /** 用于pcm数据
     */
    public void feedData(byte[] data) {
        
        if (mSpeechRecognizer == null)  return;
        
        // Drops null or empty data and anything fed before start or after stop.
        if (canWriteAudio && mSpeechRecognizer.isListening() && data != null && data.length > 0) {
            mSpeechRecognizer.writeAudio(data, 0, data.length);
        }
    }

    public void stopRecognizing() {
        
        if (mSpeechRecognizer == null)  return;
        
        canWriteAudio = false;
        if (mSpeechRecognizer.isListening()) { 
            mSpeechRecognizer.stopListening();
        }
    }

    /**
     * Maps a null result to "" and sends it with muKey, the key from the most recent
     * startRecognizing.
     */
    private void postResult() {
        if (mSpeechResult == null) {
            mSpeechResult = "";
        }
        GameLink.getInstance().dispatchEvent(GLJNIEventCode.RECOGNIZATION_FINISH, 0L, mSpeechResult, muKey);
    }
}

/*
 * Holds a finished request's status code and body text, and can parse that text as a JSON object.
 */
package me.gamelink;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GLHttpResponse {
    private int mCode;
    private String mResponseString;
    
    public GLHttpResponse(int code, String resp) {
        this.mCode = code;
        this.mResponseString = resp;
    }

    public int getCode() {
        return mCode;
    }

    public String getResponseString() {
        return mResponseString;
    }

    /**
     * Logs the raw body, then returns null for a null or empty body or text that is not a JSON
     * object; download responses always give null here.
     */
    public JSONObject getResponseAsJSON() {
        Log.e("GameLink", "rep: "+mResponseString);
        
        if (TextUtils.isEmpty(mResponseString)) {
            return null;
        }
        try {
            return new JSONObject(mResponseString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Joins the first candidate word of each "ws" entry in a speech-recognition result. Any missing
 * field, or any entry with an empty "cw" array, gives "".
 */
package me.gamelink;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief 语音识别结果解析
 *
 */
public class JsonParser {
	
	/**
	 * @brief 拼接结果JSON中每个 ws 的第一个 cw 词；不是这种JSON时返回 ""
	 */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			// Every lookup throws when a key is absent, so any malformed part drops the whole
			// result.
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for(int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch(Exception ex) {
			// Words already gathered are discarded, not returned.
			return "";
		}
		return text.toString();
	}
	
}

package com.example.WriteLogLib.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never returns null: text that is no JSON gives an empty object or array.
 */
public class JsonUtils {

	public static JSONArray Str2JsonArray(String str) {
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public static JSONObject Str2Json(String str) {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	// UTF-8解码，null返回空字符串
	public static String Bytes2String(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}
}

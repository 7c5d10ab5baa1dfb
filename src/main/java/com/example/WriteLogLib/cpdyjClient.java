/*
 * Asks the data service for the address that belongs to a phone number. It sends a request named
 * GetUrl with the phone as the only parameter and blocks until the reply arrives.
 */
package com.example.WriteLogLib;

import com.example.WriteLogLib.Utils.Constant;
import com.example.WriteLogLib.Utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据服务的同步调用，需在子线程中使用
 */
public class cpdyjClient {

	// 按手机号查询地址，没有应答时返回空字符串
	public String GetUrl(String phone) {
		JSONObject JSON = new JSONObject();
		try {
			// put only fails on names or values JSON cannot hold, so the body is always built.
			JSON.put("Params", new JSONArray().put(phone));
			JSON.put("Name", "GetUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] date = HttpUtils.GetWebServiceJsonContent(Constant.SERVERURI, JSON.toString());
		return JsonUtils.Bytes2String(date);
	}
}

/*
 * Posts one JSON body over HTTP and returns the whole reply held in memory. The single static
 * method opens the connection and writes the UTF-8 body. It reads the reply only when the status
 * is 200. The finally block disconnects the connection on every path once it has been opened.
 */
package com.example.WriteLogLib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	/**
	 * POSTs the JSON text, UTF-8, and returns the answer's bytes; null when no answer comes (no
	 * server, HTTP error).
	 */
	public static byte[] GetWebServiceJsonContent(String url, String json) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setRequestMethod("POST");
				// HttpURLConnection will only hand out an output stream for the request body when
				// doOutput is set.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(json.getBytes(StandardCharsets.UTF_8));
				out.close();
				// getResponseCode sends the request and blocks until the server answers. Any
				// status other than 200 gives null, including other 2xx statuses such as 204.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 only at the end of the stream, so a reply of 10000 bytes takes
				// at least three reads of the 4096-byte buffer.
				for (int n; (n = in.read(buffer)) != -1;) {
					answer.write(buffer, 0, n);
				}
				in.close();
				return answer.toByteArray();
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// The URL is the log message. LogServiceTest counts failed uploads by matching
			// "/Url/Do/" in these messages.
			Log.e("HttpUtils", url, e);
			return null;
		}
	}
}

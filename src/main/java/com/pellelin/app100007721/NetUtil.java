/*
 * Sends a POST with an empty body to a URL and returns the response read as UTF-8 text. On any
 * exception it returns "error: " plus the exception text instead.
 */
package com.pellelin.app100007721;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 网络请求
 */
public class NetUtil {

	public NetUtil(Context context) {
	}

	/*
	 * 发送POST请求，返回应答内容；失败时返回错误信息（不是JSON）
	 */
	public String executePost(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Closing the output stream sends the empty body before the response stream is opened.
			conn.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "error: " + e;
		}
	}
}

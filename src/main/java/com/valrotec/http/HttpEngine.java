/*
 * Sends one request to a fixed URL and returns the body as a string, or null on a non-200 status
 * or any exception. A POST sends mContent as a UTF-8 text/xml body, while a GET sends no body.
 * mType only labels log lines, and the connection is always disconnected in finally.
 */
package com.valrotec.http;

import com.valrotec.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * XML 请求：POST 时把内容作为请求体发送，返回应答内容，失败返回 null
 */
public class HttpEngine {

	private String mType;
	private String mUrl;
	private String mContent;

	public HttpEngine(String type, String url, String content) {
		this.mType = type;
		this.mUrl = url;
		this.mContent = content;
	}

	public String requestPost() {
		return request(true);
	}

	public String requestGet() {
		return request(false);
	}

	private String request(boolean isPost) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			if (isPost) {
				// Null content becomes an empty body instead of failing.
				byte[] body = (mContent == null ? "" : mContent).getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() != 200) {
				LogUtil.w(mType + " " + mUrl + " status " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			// 按应答声明的字符集解码，默认 UTF-8
			String charset = "UTF-8";
			String contentType = conn.getContentType();
			if (contentType != null && contentType.toLowerCase().contains("charset=")) {
				// Takes everything after charset=, so "text/xml; charset=GBK" gives "GBK". A name
				// the platform does not support makes toString throw, and the method then returns
				// null.
				charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim();
			}
			return bos.toString(charset);
		} catch (Exception e) {
			LogUtil.e(mType + " " + mUrl + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

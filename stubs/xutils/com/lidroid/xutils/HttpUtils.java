// xUtils 2 的替身：只有本应用用到的部分，用 HttpURLConnection 发表单
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	private final int mTimeout;

	public HttpUtils(int connTimeout) {
		mTimeout = connTimeout;
	}

	/** 后台线程发请求，回调都在主线程；200 时 result 为响应正文 */
	@SuppressWarnings("unchecked")
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url,
			RequestParams params, RequestCallBack<T> callBack) {
		Handler _Main = new Handler(Looper.getMainLooper());
		_Main.post(callBack::onStart);
		new Thread(() -> {
			String _Body = null;
			String _Err;
			try {
				String _Form = params == null ? "" : params.toString();
				boolean _Get = method == HttpRequest.HttpMethod.GET;
				String _Url = _Get && _Form.length() > 0
						? url + (url.contains("?") ? "&" : "?") + _Form : url;
				HttpURLConnection _Conn = (HttpURLConnection) new URL(_Url).openConnection();
				_Conn.setConnectTimeout(mTimeout);
				_Conn.setReadTimeout(mTimeout);
				if (!_Get) {
					_Conn.setDoOutput(true);
					_Conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					try (OutputStream _Out = _Conn.getOutputStream()) {
						_Out.write(_Form.getBytes(StandardCharsets.UTF_8));
					}
				}
				int _Code = _Conn.getResponseCode();
				_Err = "HTTP " + _Code;
				// Only status 200 counts as success in this stub; other 2xx codes reach onFailure,
				// while xUtils 2 accepts any status below 300.
				if (_Code == 200) {
					try (InputStream _In = _Conn.getInputStream()) {
						_Body = new String(_In.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
				_Conn.disconnect();
			} catch (Exception e) {
				_Err = e.toString();
			}
			final String _Result = _Body, _Msg = _Err;
			_Main.post(() -> {
				if (_Result != null) {
					callBack.onSuccess(new ResponseInfo<T>((T) _Result));
				} else {
					callBack.onFailure(new HttpException(_Msg), _Msg);
				}
			});
		}).start();
		// The handle is empty, so this stub's request cannot be cancelled, unlike xUtils 2, where
		// HttpHandler offers cancel().
		return new HttpHandler<T>();
	}
}

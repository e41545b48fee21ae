/*
 * Sends HTTP requests and downloads images. postRequest form-encodes a key/value map as UTF-8,
 * posts it on a fresh client with 60-second limits, and returns the body on status 200 or null on
 * any other status or failure. Each call writes one log line through MyFile with the error details
 * and the elapsed milliseconds. postRequestJSONFormat puts a whole JSON string under one fixed
 * form key before calling postRequest. getHttpBitmap fetches an image URL over HttpURLConnection
 * and decodes it.
 */
package com.valrotec.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valrotec.utils.LogUtil;
import com.valrotec.utils.MyFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpOperation {

	/**
	 * Form field name that carries the JSON string in postRequestJSONFormat.
	 */
	private static final String JSON_KEY_NAME = "com.valrotec";

	/**
	 * POST请求 -- 原始请求 --
	 * 
	 * @param pUrl
	 * @param pMap
	 *            传入请求参数
	 * @return
	 */
	public String postRequest(String pUrl,Map<String,String> pMap) {
		/* 重要变量 */
		String _Result = "";
		// A new client is made on every call and shut down at the end, so no connections are
		// shared between requests.
		HttpClient mHttpClient = new DefaultHttpClient();

		/* 日志记录部分 */
		String _LogText = ""; // 写出的记录
		long TimeStart = 0;
		long TimeEnd = 0;

		Log.e("test", "pUrl = " + pUrl);

		/* 设置连接超时时间 */
		mHttpClient.getParams().setParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
		mHttpClient.getParams().setParameter(
				HttpConnectionParams.SO_TIMEOUT, 60000);

		HttpPost _HttpPost = new HttpPost(pUrl);

		// 封装post请求
		List<NameValuePair> _NameValuePairs = new ArrayList<NameValuePair>();
		for(String key : pMap.keySet()){
			_NameValuePairs.add(new BasicNameValuePair(key, pMap.get(key)));
		}
		
		// Timing starts only after the form pairs are built, so the logged time covers encoding,
		// sending and reading the reply.
		TimeStart = System.currentTimeMillis();
		try {
			_HttpPost.setEntity(new UrlEncodedFormEntity(_NameValuePairs, "UTF-8"));
			HttpResponse _HttpResponse = mHttpClient.execute(_HttpPost);

			// Only exactly 200 counts as success; any other code, including other 2xx codes, gives
			// null, and the code plus any body go into the log.
			if (_HttpResponse.getStatusLine().getStatusCode() == 200) {
				_Result = EntityUtils.toString(_HttpResponse.getEntity());
				Log.i("HttpOperation", "_Result = 200");
				TimeEnd = System.currentTimeMillis();
			} else {
				// 记录已有的请求错误信息
				_LogText += "|statusCode="
						+ _HttpResponse.getStatusLine().getStatusCode();

				if (_HttpResponse.getEntity() != null) {
					_LogText += "|Entity="
							+ EntityUtils.toString(_HttpResponse.getEntity());
				}

				TimeEnd = System.currentTimeMillis();
				_Result = null;
			}
		} catch (ConnectTimeoutException e) {
			_LogText += "|Timeout";
			TimeEnd = System.currentTimeMillis();
			_Result = null;
		} catch (Exception e) {
			_LogText += "|" + e.toString();
			TimeEnd = System.currentTimeMillis();
			_Result = null;
			e.printStackTrace();
			LogUtil.e("msg :"+e.getMessage());
		} 

		/* 日志记录部分 */
		_LogText += "|" + String.valueOf(TimeEnd - TimeStart);
		log(_LogText);

		/* 恢复 httpPost实例 */
		_HttpPost.abort();
		// Shutting down the connection manager releases this client's connections; the client
		// cannot be used again after this.
		mHttpClient.getConnectionManager().shutdown();

		return _Result;
	}

	/**
	 * 写入日志
	 * 
	 * @param pDesc
	 *            记录的描述
	 */
	void log(String pDesc) {
		MyFile.writeFile(pDesc);
	}

	/**
	 * 获取网络路径下的图片
	 */
	public static Bitmap getHttpBitmap(String pUrl){
		URL _URL = null;
		Bitmap _Bitmap = null;
		InputStream _InputStream = null;
		try{
			_URL = new URL(pUrl);
		} catch(MalformedURLException e){
			e.printStackTrace();
		}

		// A malformed URL is only printed, so the method returns null without trying a connection.
		if (_URL == null) {
			return null;
		}

		try{
			HttpURLConnection conn = (HttpURLConnection)_URL.openConnection();
			conn.setConnectTimeout(60000);
			conn.setDoInput(true);
			conn.connect();
			_InputStream = conn.getInputStream();
			// decodeStream gives null when the bytes are not a decodable image, so callers must
			// expect null both for failed requests and for bad image data.
			_Bitmap = BitmapFactory.decodeStream(_InputStream);
			_InputStream.close();
		} catch(IOException e){
			e.printStackTrace();
		}

		return _Bitmap;
	}

	/**
	 * POST请求 -- JSON格式请求
	 * 
	 * @param pUrl
	 *            - 地址
	 * @param requestJSONStr
	 *            - 请求参数JSON串
	 * @return
	 */
	public static String postRequestJSONFormat(String pUrl, String requestJSONStr){

		// The map has a single entry, so the server receives one form field whose value is the raw
		// JSON text.
		HashMap<String, String> _RequestParamsList = new HashMap<String, String>();
		_RequestParamsList.put(JSON_KEY_NAME, requestJSONStr);

		return new HttpOperation().postRequest(pUrl, _RequestParamsList);
	}
}

/*
 * Like RequestTask, but it takes its parameters as a map, adds a fixed set of client fields to it,
 * and sends POST through HttpOperation or GET through HttpEngine with the map as a query string.
 * The reply text and the int tag go to the observer on the UI thread. A POST that fails gives
 * null, so the observer gets either null or the response body.
 */
package com.valrotec.http;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.valrotec.Common;

import java.util.Map;

public class RequestTask1 extends AsyncTask<String, Integer, String> {

	//请求类型
	private String requestType = null;

	//请求地址
	private String mUrl;

	// 请求内容
	private String postContent;

	private RequestTaskInterface mTaskObserver;

	private Context mContext;

	// 为当前请求分增加分类索引
	private int requTypeInt;

	//data
	private Map requestParams;
	
	private String mAct = null;
	/**
	 * 
	 * @param pRequestTaskInterface 父窗体实例(外键)
	 * @param pUrl 请求地址
	 * @param pSendParam 请求参数
	 * @param pRequestType 请求类型 POST 或 GET
	 * @param pContext pMainApp
	 */
	public RequestTask1(RequestTaskInterface pRequestTaskInterface,
			String pUrl, Map pSendParam, String pRequestType,
			Context pContext, int pType,String act) {
		this.mContext = pContext;
		this.mUrl = pUrl;
		this.mTaskObserver = pRequestTaskInterface;
		this.requestType = pRequestType;
		this.requestParams = pSendParam;
		this.requTypeInt = pType;
		
		this.mAct = act;
		// These puts change the caller's map in place and replace any existing values under the
		// same keys, so a map reused for a second task keeps the values from the first.
		pSendParam.put("act", act);
		pSendParam.put("apiurl", Common.iServiceUrlNormalPRO);
		pSendParam.put("version", "2");
		// Line breaks are removed from the certificate so that it travels as one unbroken form or
		// query value.
		pSendParam.put("cert", Common.iCertification.replace("\n", ""));//删除掉换行符，传的时候
		pSendParam.put("multiAgent", Common.iMultiAgent);
		pSendParam.put("platform", "android");
		pSendParam.put("versionCode",Common.iVersionCode+"");
		pSendParam.put("softid", Common.iAgentId);
	}

	@Override
	protected String doInBackground(String... params) {
		String _Retrun = "";

		// HttpOperation.postRequest returns null on a non-200 status, a timeout or an exception,
		// so the observer must handle null as well as text.
		if (this.requestType.equals("POST")) { // POST请求
			HttpOperation operation = new HttpOperation();
			_Retrun = operation.postRequest(mUrl,requestParams);
			Log.i("RequestTask1", "requestPost return = "+_Retrun);

		} else if (this.requestType.equals("GET")) {  // GET请求
			Uri.Builder _Builder = Uri.parse(mUrl).buildUpon();
			// Every map entry, including the fields added in the constructor, goes into the URL as
			// a query parameter; keys and values are cast to String, so any other type throws a
			// ClassCastException here.
			for (Object key : requestParams.keySet()) {
				_Builder.appendQueryParameter((String) key, (String) requestParams.get(key));
			}
			HttpEngine _HttpEngine = new HttpEngine(this.requestType, _Builder.toString(), postContent);

			_Retrun = _HttpEngine.requestGet();
		}

		return _Retrun;
	}

	protected void onPostExecute(String result) {
		mTaskObserver.postExecute(result, requTypeInt);
	}

}

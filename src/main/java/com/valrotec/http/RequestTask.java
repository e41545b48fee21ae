/*
 * Runs one GET or POST through HttpEngine on a background thread and hands the response text back
 * to a RequestTaskInterface observer. Each task carries an int tag so that one observer running
 * several requests can tell which reply is which.
 */
package com.valrotec.http;

import android.content.Context;
import android.os.AsyncTask;

public class RequestTask extends AsyncTask<String, Integer, String> {

	//请求类型
	private String requestType = null;

	//请求地址
	private String mUrl;

	// 请求内容
	private String postContent;

	private RequestTaskInterface mTaskObserver;

	private Context mContext;

	// 为当前请求分增加分类索引
	private int requType;

	/**
	 * 
	 * @param pRequestTaskInterface 父窗体实例(外键)
	 * @param pUrl 请求地址
	 * @param pSendParam 请求参数
	 * @param pRequestType 请求类型 POST 或 GET
	 * @param pContext pMainApp
	 */
	public RequestTask(RequestTaskInterface pRequestTaskInterface,
			String pUrl, String pSendParam, String pRequestType,
			Context pContext, int pType) {
		this.mContext = pContext;
		this.mUrl = pUrl;
		this.mTaskObserver = pRequestTaskInterface;
		this.requestType = pRequestType;
		this.postContent = pSendParam;
		this.requType = pType;
	}

	@Override
	protected String doInBackground(String... params) {
		String _Retrun = "";

		if (this.requestType.equals("POST")) { // POST请求
			HttpEngine _HttpEngine = new HttpEngine(requestType, mUrl, postContent);
			_Retrun = _HttpEngine.requestPost();

		} else if (this.requestType.equals("GET")) {  // GET请求
			HttpEngine _HttpEngine = new HttpEngine(this.requestType, mUrl, postContent);

			_Retrun = _HttpEngine.requestGet();
		}

		return _Retrun;
	}

	/**
	 * Runs on the UI thread after doInBackground, passing the result and the request tag to the
	 * observer.
	 */
	protected void onPostExecute(String result) {
		mTaskObserver.postExecute(result, requType);
	}

}

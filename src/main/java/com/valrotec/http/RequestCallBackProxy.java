/*
 * Wraps another string RequestCallBack and forwards onStart, onSuccess and onFailure to it
 * unchanged; callbacks not overridden here keep the base class behaviour.
 */
package com.valrotec.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 把每个回调转交给被包装的监听器
 */
public class RequestCallBackProxy extends RequestCallBack<String> {

	private RequestCallBack<String> mHandler;

	public RequestCallBackProxy(RequestCallBack<String> handler) {
		this.mHandler = handler;
	}

	@Override
	public void onStart() {
		mHandler.onStart();
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		mHandler.onSuccess(responseInfo);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		mHandler.onFailure(error, msg);
	}
}

/*
 * Callback that receives a request's result string and the id the caller chose.
 */
package com.valrotec.http;

/**
 * 请求结果回调，id 区分同一界面的不同请求
 */
public interface RequestTaskInterface {
	public void postExecute(String result, int id);
}

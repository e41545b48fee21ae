// xUtils 2 的替身：响应结果
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	/**
	 * Lacks xUtils' statusCode.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

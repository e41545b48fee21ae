// xUtils 2 的替身：请求失败（非 200 或网络异常）
package com.lidroid.xutils.exception;

/**
 * Lacks xUtils' getExceptionCode().
 */
public class HttpException extends Exception {

	public HttpException(String msg) {
		super(msg);
	}
}

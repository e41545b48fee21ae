// xUtils 2 的替身：请求方法
package com.lidroid.xutils.http.client;

public class HttpRequest {

	/**
	 * xUtils 2 also defines PUT, DELETE, HEAD.
	 */
	public enum HttpMethod {
		GET, POST
	}
}

// xUtils 2 的替身：请求句柄，本应用只保存不使用
package com.lidroid.xutils.http;

/**
 * Has no cancel(), unlike xUtils.
 */
public class HttpHandler<T> {
}

/*
 * Parses JSON into the given class with a new Gson. Any parse error is logged and returns null, so
 * callers must check for null.
 */
package com.valrotec.utils;

import com.google.gson.Gson;

/**
 * JSON 解析，失败返回 null
 */
public class GsonUtils {

	public static <T> T parseJson(String json, Class<T> cls) {
		try {
			return new Gson().fromJson(json, cls);
		} catch (Exception e) {
			LogUtil.e("parseJson " + e);
			return null;
		}
	}
}

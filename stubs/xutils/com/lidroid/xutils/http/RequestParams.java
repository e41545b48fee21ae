// xUtils 2 的替身：按加入顺序保存的表单参数
package com.lidroid.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Only body parameters are kept here; xUtils 2 also supports headers, query parameters and files.
 */
public class RequestParams {

	private final List<String[]> mParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		mParams.add(new String[] { name, value == null ? "" : value });
	}

	/** UTF-8 编码的表单串 a=1&b=2 */
	@Override
	public String toString() {
		StringBuilder _Sb = new StringBuilder();
		for (String[] p : mParams) {
			_Sb.append(_Sb.length() == 0 ? "" : "&")
					.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
		}
		return _Sb.toString();
	}
}

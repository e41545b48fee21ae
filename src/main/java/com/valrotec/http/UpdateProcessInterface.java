/*
 * Callback that receives download progress as a whole percentage.
 */
package com.valrotec.http;

/**
 * 下载进度回调
 */
public interface UpdateProcessInterface {
	public void processUpate(int progress);
}

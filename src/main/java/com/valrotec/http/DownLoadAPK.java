/*
 * Downloads one package file over HTTP on a background thread into the external storage root under
 * Common.iAPKName, overwriting any earlier copy. Progress goes to the UpdateProcessInterface as a
 * percentage. The file path, or null on failure, goes to RequestTaskInterface.postExecute along
 * with the type given at construction.
 */
package com.valrotec.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.valrotec.Common;
import com.valrotec.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载 APK 到外部存储，报告进度，完成后把文件路径交给 postExecute
 */
public class DownLoadAPK extends AsyncTask<String, Integer, String> {

	private Context mContext;
	private String mUrl;
	private RequestTaskInterface mTaskObserver;
	private UpdateProcessInterface mProcessObserver;
	private int mType;

	public DownLoadAPK(Context context, String url,
			RequestTaskInterface taskObserver,
			UpdateProcessInterface processObserver, int type) {
		this.mContext = context;
		this.mUrl = url;
		this.mTaskObserver = taskObserver;
		this.mProcessObserver = processObserver;
		this.mType = type;
	}

	@Override
	protected String doInBackground(String... params) {
		File file = new File(Environment.getExternalStorageDirectory(), Common.iAPKName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(60000);
			// -1 when the server sends no length; then no progress is published and any size is
			// accepted.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int count = 0;
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count += len;
				if (total > 0) {
					// For example, 2048 bytes read of 8192 gives 25.
					publishProgress(count * 100 / total);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			// A known length that differs from the bytes read counts as a truncated download and
			// yields null.
			if (total > 0 && count != total) {
				return null;
			}
			return file.getPath();
		} catch (Exception e) {
			LogUtil.e("download " + mUrl + " " + e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mProcessObserver.processUpate(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		mTaskObserver.postExecute(result, mType);
	}
}

/*
 * Keeps one process-wide handler that writes each uncaught exception's stack trace to a
 * timestamped file in the app's files/crash folder, then passes the exception on to whichever
 * default handler was installed before. init must run before either other method, because it sets
 * the report folder. On a later start, sendPreviousReportsToServer posts each saved file from a
 * background thread. It deletes only the files whose reply starts with "1", so failed sends are
 * retried on the next start.
 */
package com.valrotec.utils;

import android.content.Context;

import com.valrotec.Common;
import com.valrotec.http.HttpOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 未捕获异常处理：把异常写入报告文件，下次启动时发送到服务器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private File mReportDir;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mReportDir = new File(context.getFilesDir(), "crash");
		mReportDir.mkdirs();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Guards against a repeated init: without it this handler would become its own fallback,
		// and uncaughtException would call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			FileWriter writer = new FileWriter(new File(mReportDir, "crash-"
					+ System.currentTimeMillis() + ".txt"));
			writer.write(sw.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The earlier handler runs even when writing the report failed, so the normal crash
		// handling still happens after the file is saved.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/** 发送以前保存的报告，发送成功的删除 */
	public void sendPreviousReportsToServer() {
		// The file list is taken on the calling thread, so reports written after this point wait
		// for the next call.
		final File[] files = mReportDir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File file : files) {
					// Each file is handled on its own: an exception on one is printed, the loop
					// moves on, and that file stays for a later attempt.
					try {
						byte[] data = new byte[(int) file.length()];
						FileInputStream in = new FileInputStream(file);
						in.read(data);
						in.close();
						Map<String, String> send = new HashMap<String, String>();
						send.put("softid", Common.iAgentId);
						send.put("mobile", Common.iMyPhoneNumber);
						send.put("report", new String(data, "UTF-8"));
						String result = new HttpOperation().postRequest(
								Common.crashReportPath(), send);
						// A null reply or any reply not beginning with "1" keeps the file. For
						// example, a reply of "0" leaves it in place and it is sent again next
						// time.
						if (result != null && result.startsWith("1")) {
							file.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}

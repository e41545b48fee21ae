/*
 * Appends one line to a log file at the external storage root. Each line starts with the current
 * time in milliseconds, directly followed by the text. The method is synchronized, so concurrent
 * writers in this process don't mix their lines.
 */
package com.valrotec.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 请求日志文件，每次追加一行
 */
public class MyFile {

	public static synchronized void writeFile(String line) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "mimi6612_http.log");
			FileWriter writer = new FileWriter(file, true);
			writer.write(System.currentTimeMillis() + line + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

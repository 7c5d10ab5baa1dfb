/*
 * Reports an error in two places: the Android log, when Constant.DEBUG_MODE is set, and a new file
 * in the crash directory.
 */
package com.example.WriteLogLib.Utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class LogUitls {
	// SqlReader 启动时上传此目录中的文件
	private static final String CRASH_DIR = "/sdcard/crash/wisports_log/";

	// 写错误日志：调试模式下打印，并写成崩溃目录中的一个新文件
	public static void WriteLog(String className, String methodName, String info, Exception e) {
		if (Constant.DEBUG_MODE) {
			Log.e(className, methodName + ": " + info, e);
		}
		try {
			File dir = new File(CRASH_DIR);
			// The result of mkdirs is ignored. If the directory cannot be made, createTempFile
			// throws an IOException, which is only logged.
			dir.mkdirs();
			// createTempFile picks a unique name on each call, so a later error does not overwrite
			// an earlier file.
			PrintWriter writer = new PrintWriter(File.createTempFile("crash-", ".log", dir), "UTF-8");
			writer.println(className);
			writer.println(methodName);
			writer.println(info);
			// e must be non-null, because its stack trace is printed here.
			e.printStackTrace(writer);
			writer.close();
		} catch (IOException ioe) {
			Log.e("LogUitls", "an error occured while writing file...", ioe);
		}
	}
}

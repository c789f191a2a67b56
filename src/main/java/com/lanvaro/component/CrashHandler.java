package com.lanvaro.component;

import android.content.Context;

import com.lanvaro.LhbConstant;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把异常堆栈写进 Temp/crash-时间.txt 并记日志，再交给系统原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread
				.getDefaultUncaughtExceptionHandler();
		// 重复 init 时不把自己当成原处理器
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String trace = "thread: " + thread.getName() + "\n" + sw;
		LogUtil.e(TAG, trace);
		try {
			File dir = new File(LhbConstant.BASE_PATH + "Temp/");
			dir.mkdirs();
			String name = "crash-"
					+ new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
							.format(new Date()) + ".txt";
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				out.write(trace.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}

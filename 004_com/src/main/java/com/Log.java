package com;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.selranex.socketjw.NSIOServer;

/**
 * The server log. Messages (log, info, message, warn, error) always go to standard output with a
 * time stamp; the data traces (write, print, logBytes) only when log_to_output=true is set.
 */
public final class Log {

	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private Log() {
	}

	public static void init() {
		log("Log started");
	}

	public static void log(String text) {
		String stamp;
		synchronized (format) {
			stamp = format.format(new Date());
		}
		System.out.println(stamp + " " + text);
	}

	public static void log(Throwable t) {
		logException(t);
	}

	public static void info(String text) {
		log(text);
	}

	public static void message(String text) {
		log(text);
	}

	public static void warn(String text) {
		log("WARN " + text);
	}

	public static void error(Throwable t) {
		logException(t);
	}

	public static void exception(Throwable t) {
		logException(t);
	}

	public static void logError(Throwable t) {
		logException(t);
	}

	public static void logException(Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		log(trace.toString());
	}

	public static void write(String text) {
		if (NSIOServer.logToOutput)
			log(text);
	}

	public static void print(String text) {
		write(text);
	}

	public static void logBytes(byte[] data) {
		if (NSIOServer.logToOutput)
			log(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}

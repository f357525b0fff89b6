package com;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.selranex.socketjw.NSIOServer;

/**
 * The server log. Messages (log, info, message, warn, error) always go to standard output with a
 * time stamp, and from init() on also to log.txt in the base folder, where the log of a child
 * process outlives its parent's closed output; the data traces (write, print, logBytes) only when
 * log_to_output=true is set.
 */
public final class Log {

	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static volatile PrintStream file = null;

	private Log() {
	}

	public static void init() {
		try {
			file = new PrintStream(new FileOutputStream(NSIOServer.getBaseDirectory() + "log.txt", true), true, "UTF-8");
		} catch (IOException ex) {
			log("Log file not opened: " + ex.getMessage());
		}
		log("Log started");
	}

	public static void log(String text) {
		String stamp;
		synchronized (format) {
			stamp = format.format(new Date());
		}
		System.out.println(stamp + " " + text);
		PrintStream f = file;
		if (f != null)
			f.println(stamp + " " + text);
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

package com.selranex.socketjw;

/**
 * Main class of the child JVM that NSIOServer.startChildProcess launches with the module flags:
 * it marks the process as the child, so no further child is started, and runs the server.
 */
public final class NSIOServerHelper {

	/** 0 before the child check, 1 once done, so a process launches at most one child. */
	public static int childLaunchState = 0;
	/** 2 in the child instance. */
	public static int instanceMode = 0;

	public static void main(String[] args) {
		childLaunchState = 1;
		instanceMode = 2;
		NSIOServer.main(args);
	}
}

package com.selranex.socketjw;

import java.util.Date;

/**
 * Records the server start date in WebSocketUtil.START_DATE.
 */
final class StartDateThread extends Thread {

	StartDateThread() {
		setDaemon(true);
	}

	@Override
	public void run() {
		WebSocketUtil.START_DATE = new Date().toString();
	}
}

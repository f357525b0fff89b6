package com.selranex.socketjw;

/**
 * Hands one frame of a split message to its session.
 */
final class MessageDispatcher {

	private MessageDispatcher() {
	}

	static void dispatch(Session session, String[] frames, int index) {
		session.handleMessage(frames[index]);
	}
}

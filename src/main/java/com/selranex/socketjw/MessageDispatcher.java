package com.selranex.socketjw;

import com.Log;

import rdp.client.session.RdpSession;

/**
 * Hands one frame of a split message to its session: the session's first message is its start
 * message, the argument list SessionLauncher reads (-u -p -d -g -n -H -M … and the target last),
 * which starts the remote session.
 */
final class MessageDispatcher {

	private MessageDispatcher() {
	}

	static void dispatch(Session session, String[] frames, int index) {
		String frame = frames[index];
		if (frame == null || frame.trim().length() <= 0) {
			return;
		}
		if (((SessionBase) session).markLaunched()) {
			RequestRouter.startRdpThread(session, RequestRouter.splitBySpaces(frame, ' '), "", "");
			return;
		}
		if (session.getSession() instanceof RdpSession) {
			((RdpSession) session.getSession()).handleInput(frame);
			return;
		}
		Log.log("Client message for the remote session dropped: " + session.describe());
	}
}

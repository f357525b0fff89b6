package socket.server.session;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The websocket side of a session as MessageQueue sees it: the messages waiting to be sent.
 */
public class SocketSession {

	@SuppressWarnings("rawtypes")
	public volatile ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
}

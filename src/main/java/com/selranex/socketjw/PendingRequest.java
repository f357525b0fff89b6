package com.selranex.socketjw;

/**
 * A protocol upgrade waiting for HttpForwardHandler's outbound connection: whether to close after
 * the response, the protocol name and the messages to send once connected.
 */
final class PendingRequest {

	final boolean closeRead;
	final String eventHandler;
	volatile Object[] eventMessages;

	PendingRequest(boolean closeRead, String eventHandler, Object[] eventMessages) {
		this.closeRead = closeRead;
		this.eventHandler = eventHandler;
		this.eventMessages = eventMessages;
	}
}

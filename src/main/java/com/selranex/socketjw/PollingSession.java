/*
 * HOLDS ONE HTTP LONG-POLLING SESSION. SCRIPT TEXT IS QUEUED AS STRINGS, AND EACH PARKED GET POLL
 * FROM THE CLIENT IS ANSWERED WITH THE HEAD OF THE QUEUE. ATTACHREQUEST PARKS A NEW POLL AS THE
 * CHANNEL ATTACHMENT AND HANDS THE SESSION TO THE SCHEDULER. ENQUEUE ADDS TEXT AND CALLS SENDNEXT,
 * WHICH CLAIMS THE POLL UNDER STATELOCK BEFORE SENDRESPONSE WRITES IT. REQUESTREADY, BUSY AND
 * RESPONDED CHANGE TOGETHER UNDER STATELOCK, WHILE THE ACTIVE AND PREVIOUS CONTEXTS ARE SWAPPED
 * UNDER CHANNELLOCK. A FAILED SEND PUTS ITS TEXT BACK AT THE HEAD AND CLOSES THE POLLING CHANNELS.
 */
package com.selranex.socketjw;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public final class PollingSession extends PollSession {
	/**
	 * GUARDS READS AND SWAPS OF ACTIVECONTEXT AND PREVIOUSCONTEXT.
	 */
	protected Object channelLock = new Object();
	protected String text = "";
	private com.Clock clock = null;
	private LinkedList<String> messageQueue = null;
	private Object sendLock = new Object();
	/**
	 * GUARDS REQUESTREADY, BUSY AND RESPONDED SO THEY CHANGE AS ONE STEP.
	 */
	protected Object stateLock = new Object();

	private volatile boolean closed = false;
	private volatile boolean ready = false;
	private volatile long lastResetTime = 0;
	/**
	 * TRUE ONCE THE CURRENT POLL HAS BEEN CLAIMED FOR AN ANSWER. ATTACHREQUEST CLEARS IT FOR EACH
	 * NEW POLL.
	 */
	private volatile boolean responded = false;
	public boolean paused = false;
	public boolean keepPolling = true;
	protected String defaultText = "";
	private HttpRequest pendingRequest = null;
	/**
	 * TRUE WHILE A POLL IS PARKED AND NOT YET CLAIMED.
	 */
	private volatile boolean requestReady = false;
	/**
	 * ONLY EVER RAISED, IN REQUESTFLUSH, SO ONCE IT REACHES 1 IT STAYS ABOVE ZERO.
	 */
	private volatile int pendingFlushes = 0;
	private volatile long lastCheckTime = 0;
	private Object timeLock = new Object();
	private Object responseLock = new Object();
	private Object closeLock = new Object();
	private Object connectionLock = new Object();

	/**
	 * RETURNS THE TIME SINCE THE PREVIOUS CALL AND RECORDS NOW AS THE NEW MARK. BOTH STEPS RUN
	 * UNDER TIMELOCK, SO TWO CALLERS NEVER SHARE ONE INTERVAL. THE FIRST CALL SUBTRACTS THE
	 * INITIAL 0 AND SO RETURNS THE RAW CLOCK VALUE; E.G. CALLS AT 5000 THEN 5300 RETURN 5000 THEN
	 * 300.
	 */
	protected final long elapsedSinceLastCheck() {
		long currentTime = clock.now();
		long previousTime = 0;
		synchronized (timeLock) {
			previousTime = lastCheckTime;
			lastCheckTime = currentTime;
		}
		return currentTime - previousTime;
	}

	/**
	 * CLEARS THE CLAIM FLAGS FIRST SO NO SEND STAYS MARKED BUSY, THEN CLOSES BOTH POLLING
	 * CHANNELS. ACTIVE IS NOT TOUCHED, SO THE SESSION CAN STILL TAKE A NEW POLL.
	 */
	public final void closeChannels() {
		synchronized (stateLock) {
			requestReady = false;
			busy = false;
		}
		if (activeContext != null) {
			ChannelOps.close(activeContext.getChannel());
		}
		if (previousContext != null) {
			ChannelOps.close(previousContext.getChannel());
		}
	}

	/**
	 * THE FIRST REQUEST IS KEPT AS PENDINGREQUEST, BUT REQUESTREADY STAYS FALSE, SO NOTHING IS
	 * SENT UNTIL ATTACHREQUEST PARKS A POLL.
	 */
	public PollingSession(ChannelHandlerContext activeContext, String sessionId, HttpRequest request) {
		super(activeContext, sessionId, request);
		clock = com.Clock.getInstance();
		lastResetTime = clock.now();
		pendingRequest = request;
		// THE CONTEXT'S ATTACHMENT POINTS BACK TO THIS SESSION. THE CHANNEL'S ATTACHMENT, A
		// SEPARATE SLOT, LATER HOLDS THE PARKED REQUEST.
		activeContext.setAttachment(this);
		scheduler = new MessageQueue(this);
		messageQueue = new LinkedList<String>();
		// SEEDS ONE FILLER SCRIPT SO THE FIRST POLL GETS AN ANSWER AT ONCE.
		messageQueue.add("W.dummy();");
	}

	/**
	 * A POLL THAT ARRIVES AFTER DISCONNECT, OR WHILE THE SESSION IS NOT ACTIVE, IS DETACHED AND
	 * ITS CHANNEL CLOSED. OTHERWISE ITS CONTEXT BECOMES ACTIVE, AND THE REQUEST IS PARKED AS THE
	 * CHANNEL ATTACHMENT FOR SENDRESPONSE TO FIND. RESPONDED IS RESET SO SENDNEXT MAY CLAIM THE
	 * NEW POLL.
	 */
	public final void attachRequest(ChannelHandlerContext context, HttpRequest request) {
		// CLIENT ESTABLISHED POLLING LINK
		boolean disconnecting = true;
		synchronized (connectionLock) {
			if (active && !disconnected) {
				disconnecting = false;
			}
		}
		if (disconnecting) {
			context.getChannel().setAttachment(null);
			ChannelOps.close(context.getChannel());
			return;
		}
		synchronized (channelLock) {
			this.activeContext = context;
		}
		synchronized (stateLock) {
			pendingRequest = request;
			context.getChannel().setAttachment(request);
			requestReady = true;
			responded = false;
		}
		if (scheduler != null) {
			scheduler.enqueue(this);
		}
	}

	public final void notifyMonitor() {
		if (scheduler != null) {
			scheduler.enqueue(this);
		}
	}

	/**
	 * SENDS AT MOST ONE QUEUED MESSAGE PER CALL. IF THE QUEUE IS EMPTY, OR THE POLL CANNOT BE
	 * CLAIMED, IT SCHEDULES A RETRY THROUGH THE TIMER INSTEAD. A POLL CANNOT BE CLAIMED WHILE A
	 * SEND IS BUSY, WHEN NO POLL IS PARKED, WHEN THE POLL WAS ALREADY ANSWERED, OR WHEN THE
	 * SESSION IS INACTIVE.
	 */
	public final void sendNext() {
		boolean queueEmpty = true;
		synchronized (messageQueue) {
			queueEmpty = messageQueue.isEmpty();
		}
		if (queueEmpty) {
			try {
				timer.schedule(2);
			} catch (Exception exA) {
			}
			return;
		}
		// CLAIM THE PENDING REQUEST IF THE SESSION IS FREE TO SEND
		boolean canSend = false;
		// ALL CHECKS AND FLAG CHANGES SHARE ONE STATELOCK HOLD, SO ONLY ONE THREAD CLAIMS A GIVEN
		// READY REQUEST. RESPONDED IS SET HERE, BEFORE THE WRITE, SO A NEXT REQUEST ATTACHED WHILE
		// THE ANSWER IS ON ITS WAY IS NOT MARKED ANSWERED.
		synchronized (stateLock) {
			if (!busy) {
				if (requestReady) {
					if (!responded) {
						if (active) {
							requestReady = false;
							busy = true;
							responded = true;
							canSend = true;
						}
					}
				}
			}
		}
		if (canSend) {
			String nextMessage = "";
			synchronized (messageQueue) {
				nextMessage = messageQueue.poll();
			}
			// A FAILED SEND HAS ALREADY PUT THE MESSAGE BACK AT THE HEAD AND LEFT BUSY SET.
			// CLOSECHANNELS CLEARS BUSY SO A LATER POLL CAN BE CLAIMED.
			boolean responseSent = sendResponse(nextMessage);
			if (!responseSent) {
				closeChannels();
			}
		} else {
			// A REQUEST THAT COULD NOT BE CLAIMED WHILE ANOTHER SEND WAS BUSY IS TRIED AGAIN.
			try {
				timer.schedule(2);
			} catch (Exception exA) {
			}
		}
	}

	/**
	 * WRITES MESSAGE AS A 200 TEXT RESPONSE TO THE PARKED POLL. IT PREFERS THE REQUEST ATTACHED TO
	 * THE ACTIVE CHANNEL. IF THERE IS NONE, IT FALLS BACK TO THE PREVIOUS CHANNEL AND, WHEN THAT
	 * CHANNEL IS OPEN, SWAPS IT IN AS ACTIVE. EACH FAILURE RETURNS FALSE THROUGH LOGFAILURE WITH
	 * ITS OWN CODE AND LEAVES BUSY SET. BUSY IS CLEARED ONLY AFTER A WRITE THAT DOES NOT THROW.
	 */
	private boolean sendResponse(String message) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.headers().add("Content-Type", "text/plain; charset=UTF-8");
		org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, no-store, must-revalidate, ");
		response.headers().add("Access-Control-Allow-Credentials", "true");
		HttpRequest request = null;
		ChannelHandlerContext context = null;
		synchronized (channelLock) {
			context = activeContext;
		}
		// MESSAGES SHORTER THAN 3 CHARACTERS GET THE FILLER SCRIPT APPENDED; E.G. "" BECOMES
		// "W.dummy();".
		if (message.length() < 3) {
			message = message + "W.dummy();";
		}
		synchronized (responseLock) {
			if (context != null) {
				try {
					request = (HttpRequest) context.getChannel().getAttachment();
				} catch (Exception exA) {
				}
			}
			if (request != null) {
				if (request.getMethod() != HttpMethod.GET) {
					logFailure(message, 1);
					return false;
				} else {
					try {
						// THE ATTACHMENT IS CLEARED ON USE, SO EACH PARKED REQUEST IS ANSWERED AT
						// MOST ONCE.
						context.getChannel().setAttachment(null);
					} catch (Exception exA) {
					}
				}
			} else {
				// THE ACTIVE CHANNEL HOLDS NO REQUEST, SO THE ONE PARKED ON THE PREVIOUS CHANNEL
				// IS TRIED.
				context = previousContext;
				if (context != null) {
					try {
						request = (HttpRequest) context.getChannel().getAttachment();
					} catch (Exception exA) {
					}
				}
				if (request == null) {
					logFailure(message, 2);
					return false;
				} else if (request.getMethod() != HttpMethod.GET) {
					logFailure(message, 3);
					return false;
				} else {
					if (context == null || !context.getChannel().isOpen()) {
						context = null;
					} else {
						try {
							context.getChannel().setAttachment(null);
						} catch (Exception exA) {
						}
						// THE PREVIOUS CHANNEL BECOMES ACTIVE AND THE OLD ACTIVE ONE BECOMES
						// PREVIOUS, SO LATER SENDS AND CLOSES REACH THE CHANNEL THAT HOLDS THE
						// LIVE POLL.
						synchronized (channelLock) {
							previousContext = activeContext;
							activeContext = context;
						}
					}
				}
				if (context == null) {
					logFailure(message, 4);
					return false;
				}
			}
			WebSocketUtil.addCorsHeader(request, context, response);
			// KEEP-ALIVE FOLLOWS THE REQUEST. WITHOUT IT, THE WRITE FUTURE GETS A CLOSE LISTENER
			// SO THE CONNECTION ENDS AFTER THE ANSWER.
			boolean keepAlive = HttpHeaders.isKeepAlive(request);
			HttpHeaders.setKeepAlive(response, keepAlive);
			response.setContent(ChannelBuffers.copiedBuffer(message, CharsetUtil.UTF_8));
			// CONTENT-LENGTH COUNTS THE ENCODED UTF-8 BYTES, NOT THE CHARACTERS.
			HttpHeaders.setContentLength(response, response.getContent().readableBytes());
			Channel channel = null;
			synchronized (stateLock) {
				try {
					channel = context.getChannel();
				} catch (Exception exA) {
				}
			}
			if (channel == null) {
				logFailure(message, 5);
				return false;
			} else if (!channel.isOpen()) {
				logFailure(message, 7);
				return false;
			} else {
				try {
					lastResponse = response.toString();
					if (keepAlive) {
						ChannelOps.write(channel, response);
					} else {
						ChannelOps.write(channel, response).addListener(ChannelOps.closeListener(channel));
					}
				} catch (Exception exA) {
					logFailure(message, 6);
					return false;
				}
			}
			synchronized (stateLock) {
				busy = false;
			}
			return true;
		}
	}

	/**
	 * PUTS THE UNSENT MESSAGE BACK AT THE HEAD OF THE QUEUE SO ITS ORDER IS KEPT FOR THE NEXT TRY.
	 * IT THEN LOGS THE FAILURE CODE, THE SESSION FLAGS AND WHETHER THE ACTIVE CHANNEL IS OPEN.
	 */
	private void logFailure(String message, int failureIndex) {
		synchronized (messageQueue) {
			messageQueue.addFirst(message);
		}
		String portData = "XHR message failed: " + failureIndex + " > " + active + " > " + disconnected + " > " + responded + " > " + requestReady;
		if (activeContext != null) {
			portData += " > " + activeContext.getChannel().isOpen();
		} else {
			portData += " > null";
		}
		com.Log.log(portData);
	}

	/**
	 * ANSWERS A GIVEN REQUEST DIRECTLY WITH RESPONSETEXT AND BYPASSES THE QUEUE. IT TAKES THE SAME
	 * CLAIM AS SENDNEXT UNDER STATELOCK. BUSY IS CLEARED ONLY AFTER A WRITE THAT DOES NOT THROW.
	 * IF THE CHANNEL IS CLOSED OR THE WRITE THROWS, THE TEXT IS QUEUED AT THE HEAD AND BOTH
	 * POLLING CHANNELS ARE CLOSED.
	 */
	protected final void respondWith(HttpRequest request, String responseText, ChannelHandlerContext context) {
		Channel channel = context.getChannel();
		// DETACHING THE REQUEST FIRST KEEPS SENDRESPONSE FROM ANSWERING IT A SECOND TIME.
		channel.setAttachment(null);
		final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		boolean keepAlive = HttpHeaders.isKeepAlive(request);
		response.headers().add("Content-Type", "text/plain; charset=UTF-8");
		WebSocketUtil.addCorsHeader(request, activeContext, response);
		org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, no-store, must-revalidate, ");
		response.headers().add("Access-Control-Allow-Credentials", "true");
		HttpHeaders.setKeepAlive(response, keepAlive);
		response.setContent(ChannelBuffers.copiedBuffer(responseText, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		boolean requestFailed = false;
		synchronized (stateLock) {
			requestReady = false;
			busy = true;
			responded = true;
			pendingRequest = request;
		}
		if (channel.isOpen()) {
			this.lastResponse = response.toString();
			try {
				if (keepAlive) {
					ChannelOps.write(channel, response);
				} else {
					ChannelOps.write(channel, response).addListener(ChannelOps.closeListener(channel));
				}
			} catch (Exception exA) {
				logFailure(responseText, 9);
				requestFailed = true;
			}
			if (!requestFailed) {
				synchronized (stateLock) {
					busy = false;
				}
			}
		} else {
			logFailure(responseText, 10);
			requestFailed = true;
		}
		if (requestFailed) {
			closeChannels();
		}
	}

	/**
	 * ADDS TEXT TO THE QUEUE AND TRIES TO SEND AT ONCE. EMPTY TEXT QUEUES THE FILLER SCRIPT. TEXT
	 * LONGER THAN MAXCHUNKLENGTH IS SPLIT AT ';' AND REJOINED GREEDILY: PIECES BUILD UP IN
	 * OUTBUFFER WHILE UNDER THE LIMIT, AND THE PIECE THAT REACHES THE LIMIT IS QUEUED TOGETHER
	 * WITH THE BUFFER, SO A CHUNK CAN EXCEED THE LIMIT. WITH A LIMIT OF 10, "ab;cd;efghijklm"
	 * BUILDS "ab;" (3), THEN "ab;cd;" (6), THEN "ab;cd;efghijklm;" (16), WHICH IS QUEUED AS ONE
	 * ENTRY.
	 */
	@Override
	public final void enqueue(String messageData) {
		int messageLength = messageData.length();
		// QUEUE DATA FOR NEXT REQUEST
		synchronized (messageQueue) {
			if (messageLength > 0) {
				if (messageLength > maxChunkLength) {
					// SPLIT DROPS THE ';' AND ANY TRAILING EMPTY PIECES. EMPTY PIECES IN BETWEEN
					// ARE SKIPPED BELOW.
					String[] messages = messageData.split(";");
					String outBuffer = "";
					int bufferLength = 0;
					int messageCount = messages.length;
					int messageRemainder = 0;
					for (int currentIndex = 0; currentIndex < messageCount; currentIndex++) {
						messageRemainder = messages[currentIndex].length();
						if (messageRemainder > 0) {
							if (!messages[currentIndex].endsWith(";")) {
								// EACH KEPT PIECE GETS ITS ';' BACK, INCLUDING THE LAST PIECE EVEN
								// WHEN THE INPUT DID NOT END WITH ';'.
								messages[currentIndex] = messages[currentIndex] + ";";
								messageRemainder += 1;
							}
							if (bufferLength > 0) {
								messages[currentIndex] = outBuffer + messages[currentIndex];
								messageRemainder += bufferLength;
							}
							// IF TOTAL LENGTH IS LESS THAN MAX LENGTH APPEND TO A BUFFER
							if (messageRemainder < maxChunkLength) {
								outBuffer = messages[currentIndex];
								bufferLength = messageRemainder;
							} else {
								outBuffer = "";
								bufferLength = 0;
								messageQueue.add(messages[currentIndex]);
							}
						}
					}
					// WHATEVER IS STILL BUFFERED UNDER THE LIMIT IS QUEUED AS THE FINAL CHUNK.
					if (bufferLength > 0) {
						messageQueue.add(outBuffer);
					}
				} else {
					messageQueue.add(messageData);
				}
			} else {
				messageQueue.add("W.dummy();");
			}
		}
		sendNext();
	}

	/**
	 * RESETS THE PREVIOUS CHANNEL WHEN IT DIFFERS FROM THE ACTIVE ONE, THEN THE ACTIVE CHANNEL.
	 * THE TIME CHECK AND UPDATE SHARE ONE STATELOCK HOLD. A RESET AT 10000 BLOCKS UNFORCED CALLS
	 * UNTIL 13500. THE CONSTRUCTOR SETS THE FIRST MARK, SO UNFORCED CALLS MADE SOON AFTER CREATION
	 * ALSO RETURN.
	 */
	public final void resetConnections(boolean force) {
		// RESET THE POLLING CHANNELS AT MOST ONCE EVERY 3500 MILLISECONDS UNLESS FORCED
		long currentTime = clock.now();
		synchronized (stateLock) {
			long timeDifference = currentTime - lastResetTime;
			if (timeDifference < 3500 && !force) {
				return;
			}
			lastResetTime = currentTime;
		}
		try {
			// A NULL CONTEXT THROWS HERE AND IS CAUGHT, SO EACH OF THE TWO RESETS IS TRIED ON ITS
			// OWN.
			if (!previousContext.equals(activeContext)) {
				ChannelOps.resetChannel(previousContext.getChannel());
			}
		} catch (Exception exA) {
		}
		try {
			ChannelOps.resetChannel(activeContext.getChannel());
		} catch (Exception exB) {
		}
		com.Log.log("Reset objects failed, retry polling!");
	}

	/**
	 * DECODES THE FIRST COUNT CHUNKS AS CP1252, IN THE SEQUENCE THAT ORDER GIVES, AND USES THE
	 * PLATFORM CHARSET IF CP1252 IS MISSING. EACH CHUNK GETS ITS MATCHING ENDLINE TEXT AND IS
	 * QUEUED, AND TEXT IS QUEUED LAST. EACH ENQUEUE CALL ALSO TRIES A SEND.
	 */
	@Override
	public final void enqueueChunks(Object[] chunks, int[] order, String[] endLine, int count, String text, boolean immediate) {
		String packet = "";
		for (int offset = 0; offset < count; offset++) {
			packet = "";
			try {
				packet = new String(((byte[]) chunks[order[offset]]), "Cp1252");
			} catch (UnsupportedEncodingException exA) {
				packet = new String(((byte[]) chunks[order[offset]]));
			}
			packet += endLine[order[offset]];
			enqueue(packet);
		}
		enqueue(text);
	}

	@Override
	public final ChannelBuffer wrapBytes(byte[] packet, String contentType) {
		return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, packet);
	}

	/**
	 * JOINS THE PACKETS IN ARRAY ORDER INTO ONE BIG-ENDIAN BUFFER BY WRAPPING THEM, NOT COPYING.
	 * THE ARRAY MUST HOLD AT LEAST ONE PACKET.
	 */
	@Override
	public final ChannelBuffer wrapChunks(byte[][] packets, String contentType) {
		ChannelBuffer chunk = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, packets[0]);
		for (int offset = 1; offset < packets.length; offset++) {
			chunk = ChannelBuffers.wrappedBuffer(chunk, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, packets[offset]));
		}
		return chunk;
	}

	@Override
	public final ChannelFuture prepareFrame(ChannelBuffer packet) {
		return null;
	}

	/**
	 * STOPS THE SCHEDULER AND DROPS ALL QUEUED TEXT UNDER CLOSELOCK. THE FLAGS AND CHANNELS ARE
	 * LEFT AS THEY ARE.
	 */
	public final void release() {
		synchronized (closeLock) {
			if (scheduler != null) {
				scheduler.close();
				scheduler = null;
			}
			synchronized (messageQueue) {
				messageQueue.clear();
			}
		}
	}

	/**
	 * ACTIVE IS CLEARED FIRST, UNDER FLAGLOCK. THE REST RUNS ONLY FOR THE CALL THAT FINDS THE
	 * SESSION ACTIVE AND NOT YET DISCONNECTED, SO A REPEAT CALL JUST RETURNS. THAT CALL DETACHES
	 * BOTH CONTEXTS AND STOPS THE SCHEDULER UNDER CONNECTIONLOCK. IT THEN CLEARS THE QUEUE, CLOSES
	 * THE CHANNELS OUTSIDE THE LOCK AND REMOVES THE SESSION FROM THE ROUTER'S REGISTRY.
	 */
	@Override
	public final void disconnect() {
		Channel activeChannel = null;
		Channel previousChannel = null;
		boolean wasActive = false;
		synchronized (flagLock) {
			wasActive = active;
			active = false;
		}
		synchronized (connectionLock) {
			if (disconnected || !wasActive) {
				disconnected = true;
				return;
			}
			disconnected = true;
			try {
				activeChannel = activeContext.getChannel();
			} catch (Exception exA) {
			}
			try {
				previousChannel = previousContext.getChannel();
			} catch (Exception exA) {
			}
			if (activeChannel != null) {
				activeContext = null;
			}
			if (previousChannel != null) {
				previousContext = null;
			}
			if (scheduler != null) {
				scheduler.close();
				scheduler = null;
			}
		}
		synchronized (messageQueue) {
			messageQueue.clear();
		}
		if (activeChannel != null && activeChannel.isOpen()) {
			ChannelOps.close(activeChannel);
		}
		// THE SECOND CLOSE IS SKIPPED WHEN BOTH CONTEXTS SHARE ONE CHANNEL.
		if (previousChannel != null && previousChannel != activeChannel && previousChannel.isOpen()) {
			ChannelOps.close(previousChannel);
		}
		RequestRouter.sessionRegistry.remove(this);
	}

	/**
	 * DROPS THE SCHEDULER, THE PENDING REQUEST AND BOTH CONTEXTS. IT CLOSES NO CHANNEL AND LEAVES
	 * THE QUEUE AND FLAGS AS THEY ARE.
	 */
	public final void reset() {
		if (scheduler != null) {
			scheduler.close();
			scheduler = null;
		}
		pendingRequest = null;
		activeContext = null;
		previousContext = null;
	}

	/**
	 * THE FIRST CALL ONLY RAISES PENDINGFLUSHES FROM 0 TO 1. EVERY LATER CALL QUEUES THE FILLER
	 * SCRIPT AND HANDS THE SESSION TO THE SCHEDULER, SO A PARKED POLL GETS AN ANSWER.
	 */
	public final void requestFlush() {
		try {
			if (pendingFlushes > 0) {
				synchronized (messageQueue) {
					messageQueue.add("W.dummy();");
				}
				notifyMonitor();
			} else {
				pendingFlushes++;
			}
		} catch (Exception exA) {
		}
	}

	@Override
	public final ChannelHandlerContext getChannelContext() {
		return activeContext;
	}

	/**
	 * TRUE ONLY WHEN ALL OF THESE HOLD: THE ACTIVE CHANNEL IS OPEN AND WRITABLE, FEWER THAN 3
	 * FAILURES ARE COUNTED, AND A POLL IS PARKED AND UNCLAIMED. THE CONTEXT IS READ ONCE INTO A
	 * LOCAL, SO A CONCURRENT SWAP CANNOT CHANGE IT BETWEEN CHECKS. THE CHANNEL'S PIPELINE MUST BE
	 * AN HTTPPIPELINE FOR THE CAST TO SUCCEED.
	 */
	@Override
	public final boolean isReadyToPoll() {
		boolean returnValue = false;
		ChannelHandlerContext context = activeContext;
		if (context != null) {
			if (context.getChannel().isOpen()) {
				HttpPipeline channelPipeline = ((HttpPipeline) context.getChannel().getPipeline());
				if (channelPipeline.isWritable()) {
					if (failureCount() < 3) {
						synchronized (stateLock) {
							returnValue = requestReady;
						}
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * WORKS LIKE ISREADYTOPOLL BUT LEAVES OUT THE WRITABILITY AND FAILURE-COUNT CHECKS.
	 */
	@Override
	public final boolean isOpenWithRequest() {
		boolean returnValue = false;
		ChannelHandlerContext context = activeContext;
		if (context != null) {
			if (context.getChannel().isOpen()) {
				synchronized (stateLock) {
					returnValue = requestReady;
				}
			}
		}
		return returnValue;
	}
}

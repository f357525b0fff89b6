package app.mcs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.Deflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import com.Log;
import com.selranex.socketjw.Session;

import app.channel.ChannelHandler2;
import app.channel.VirtualChannel;
import rdp.channel.display.DisplayControlChannel;

/**
 * The RDP state of one session on the gateway (not the browser session): the channel transport
 * and the static channels by id, with their chunk reassembly, and how updates go to the browser
 * as W.* scripts. A script that carries data is preceded by W.J(data), data being the base64 of
 * the bytes or an array of such; the script reads it as J.
 */
public final class ClientSession {

	/** Script mode: updates go to the browser as W.* scripts rather than being drawn here. */
	public static final class ReconnectConfig {
		public boolean enabled = true;
	}

	/** Sends scripts, with the data they read, to the browser session. */
	public static final class ScriptSender {
		private final Session session;

		public ScriptSender(Session session) {
			this.session = session;
		}

		public ChannelBuffer wrapScript(byte[] data, String script) {
			return ChannelBuffers.copiedBuffer("W.J(\"" + Base64.getEncoder().encodeToString(data) + "\");" + script, StandardCharsets.UTF_8);
		}

		public ChannelBuffer wrapScriptChunks(byte[][] data, String script) {
			StringBuilder sb = new StringBuilder("W.J([");
			for (int i = 0; i < data.length; i++)
				sb.append(i > 0 ? ",\"" : "\"").append(Base64.getEncoder().encodeToString(data[i])).append('"');
			return ChannelBuffers.copiedBuffer(sb.append("]);").append(script).toString(), StandardCharsets.UTF_8);
		}

		/** Sends the scripts of count updates joined in buffer. */
		public void sendBuffer(ChannelBuffer buffer, int count) {
			session.send(buffer.toString(StandardCharsets.UTF_8), false);
		}

		public void sendScript(byte[] data, String script, int count) {
			sendBuffer(wrapScript(data, script), count);
		}
	}

	/** Hands a channel's whole PDUs to it, on the thread that receives them. */
	public static final class ChannelRouter {
		public void route(ChannelHandler2 channel, PacketReader data) {
			channel.processPacket(data);
		}

		/** Nothing is queued, so there is nothing to drop. */
		public void reset() {
		}
	}

	/** The routers by channel kind. */
	public static final class Routers {
		public final ChannelRouter dynamicRouter = new ChannelRouter();
	}

	/** The browser connection as the channels see it. */
	public static final class Connection {
		/** Released when the drive channel stops or restarts. */
		public final Semaphore channelLock = new Semaphore(0);
		/** The page is an older client, which takes W.NewFileRefresh / W.downloadprintB64 only. */
		public boolean legacyClient = false;
		public final Session webSocket;

		Connection(Session webSocket) {
			this.webSocket = webSocket;
		}
	}

	public Transport transport;
	public int maxChunkSize = 1600;
	/** The MCS I/O channel (slow-path PDUs); the static channels have other ids. */
	public int ioChannelId = 1003;
	public boolean headerFlag = false;
	public final ReconnectConfig reconnectConfig = new ReconnectConfig();
	/** Non-null while the browser takes scripts. */
	public Object scriptEnabled;
	public boolean batchEnabled = false;
	public boolean singleBuffer = false;
	public int compressOutput = 0;
	public final BulkDecoder bulkDecoder = new BulkDecoder();
	public final ScriptSender scriptSender;
	public final Routers router = new Routers();
	public final Connection connection;
	/** The target and client name the session connected with. */
	public ConnectionOptions.Settings settings;
	/** Printer settings blobs of the session's printers by printer name. */
	public final Map<String, byte[]> printerBlobs = new HashMap<String, byte[]>();
	/** The print folders of the session (RdpSession.Engine.printData, as SessionLauncher sets them). */
	public String[] printSettings;
	/** Printer settings are stored for all users (as the administrator). */
	public boolean adminMode = false;
	/** The browser session, which takes the channels' W.* scripts. */
	public final Session scriptEngine;
	/** The charset of ANSI clipboard text (empty: the platform's). */
	public String clipCharset = "";
	/** The browser takes dynamic resize (W.dynDim); the display-control channel's state under dynDimLock. */
	public boolean dynDimReady = true;
	public final Object dynDimLock = new Object();
	public volatile DisplayControlChannel dynDimChannel;
	public volatile boolean dynDimActive = false;
	public int dynDimState = 0;
	private final Map<Integer, VirtualChannel> channels = new HashMap<Integer, VirtualChannel>();
	private final Map<Integer, PacketWriter> pending = new HashMap<Integer, PacketWriter>();

	public ClientSession(Session browser) {
		this.scriptSender = new ScriptSender(browser);
		this.scriptEnabled = browser;
		this.scriptEngine = browser;
		this.connection = new Connection(browser);
	}

	/** Registers a static channel under the id the server joined it with. */
	public void register(VirtualChannel channel) {
		channels.put(channel.channelId, channel);
	}

	/** The registered channel of this name, or null. */
	public VirtualChannel channel(String name) {
		for (VirtualChannel c : channels.values())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	/**
	 * Takes the data of an MCS send-data indication on a static channel: a CHANNEL_PDU_HEADER
	 * (total length, flags FIRST 1 / LAST 2) and a chunk; the whole PDU goes to the channel
	 * once its last chunk is in.
	 */
	public void route(int channelId, PacketWriter data) {
		VirtualChannel channel = channels.get(channelId);
		if (channel == null) {
			Log.log("No channel registered for id " + channelId);
			return;
		}
		int total = data.readValue();
		int flags = data.readValue();
		int length = data.limit() - data.position();
		PacketWriter whole = pending.get(channelId);
		if ((flags & 1) != 0) {
			whole = new PacketWriter(total);
			pending.put(channelId, whole);
		} else if (whole == null) {
			Log.log("Channel " + channelId + ": chunk without a first one");
			return;
		}
		int room = Math.min(length, total - whole.position());
		whole.copyFrom(data, data.position(), whole.position(), room);
		whole.skip(room);
		if ((flags & 2) != 0) {
			pending.remove(channelId);
			whole.flip();
			channel.handle(whole);
		}
	}

	private static int queued(Object[] chunks, int index) {
		int offset = 0;
		for (int i = 0; i < index; i++)
			offset += ((byte[]) chunks[i]).length;
		return offset;
	}

	private static byte[] take(PacketWriter data, int length) {
		byte[] bytes = new byte[length];
		data.copyTo(bytes, 0, data.position(), length);
		return bytes;
	}

	/** An orders update (numberOrders read already) queued as W.N_RNCO(J, offset, length, numberOrders). */
	public static int queueOrder(boolean bulk, int size, PacketWriter update, int numberOrders, Object[] args, Object[] chunks, String[] chunkNames, String[] chunkScripts, int index) {
		return queue("W.N_RNCO", bulk, size, update, "," + numberOrders, args, chunks, chunkNames, chunkScripts, index);
	}

	/** A bitmap update (update type skipped already) queued as W.N_RNCU(J, offset, length). */
	public static int queueOrder(boolean bulk, int size, PacketWriter update, Object[] args, Object[] chunks, String[] chunkNames, String[] chunkScripts, int index) {
		return queue("W.N_RNCU", bulk, size, update, "", args, chunks, chunkNames, chunkScripts, index);
	}

	private static int queue(String name, boolean bulk, int size, PacketWriter update, String extra, Object[] args, Object[] chunks, String[] chunkNames, String[] chunkScripts, int index) {
		int length = bulk ? ((int[]) args[2])[1] - 2 : size;
		if (length <= 0)
			return 0;
		chunks[index] = take(update, length);
		chunkNames[index] = name + "(J," + queued(chunks, index) + "," + length + extra + ");";
		chunkScripts[index] = name + "(J,0," + length + extra + ");";
		return length;
	}

	/** The compressed block the bulk decoder kept in args[0], queued as is for the browser's own decompressor. */
	public static int queueOrder(Object[] args, Object[] chunks, String[] chunkScripts, int index) {
		if (!(args[0] instanceof byte[]))
			return 0;
		chunks[index] = args[0];
		chunkScripts[index] = "W.N_RdpB(J);";
		args[0] = null;
		return 1;
	}

	/** Batch mode: a whole orders update forwarded raw. */
	public static int queueBatch(boolean bulk, int size, PacketWriter data, Object[] args, Object[] chunks, String[] chunkScripts, int index) {
		return batch("W.N_RNCO(J);", bulk, size, data, args, chunks, chunkScripts, index);
	}

	/** Batch mode: a whole bitmap update forwarded raw. */
	public static int queueBatchFlagged(boolean bulk, int size, PacketWriter data, Object[] args, Object[] chunks, String[] chunkScripts, int index) {
		return batch("W.N_RNCU(J);", bulk, size, data, args, chunks, chunkScripts, index);
	}

	private static int batch(String script, boolean bulk, int size, PacketWriter data, Object[] args, Object[] chunks, String[] chunkScripts, int index) {
		if (bulk)
			return queueOrder(args, chunks, chunkScripts, index);
		chunks[index] = take(data, size);
		chunkScripts[index] = script;
		return 1;
	}

	/** Batch mode: one fragment of an orders update kept until its last one (W.N_RNCOF). */
	public static int cacheOrder(boolean bulk, int size, PacketWriter data, Object[] args, byte[][] byteChunks, String[] byteChunkNames, int index) {
		if (bulk && args[0] instanceof byte[]) {
			byteChunks[index] = (byte[]) args[0];
			args[0] = null;
		} else {
			byteChunks[index] = take(data, size);
		}
		byteChunkNames[index] = "J[" + index + "]";
		return 1;
	}

	/** Batch mode: one fragment of a bitmap update kept until its last one (W.N_RNCUF). */
	public static int cacheFlagged(boolean bulk, int size, PacketWriter data, Object[] args, byte[][] byteChunks, String[] byteChunkNames, int index) {
		return cacheOrder(bulk, size, data, args, byteChunks, byteChunkNames, index);
	}

	/** Zlib-compresses script data for the browser (compressOutput, W.N_RdpZL). */
	public static byte[] decodeData(byte[] data, ClientSession session) {
		Deflater deflater = new Deflater(session.compressOutput);
		deflater.setInput(data);
		deflater.finish();
		byte[] out = new byte[data.length + 64];
		int n = 0;
		while (!deflater.finished()) {
			if (n == out.length)
				out = java.util.Arrays.copyOf(out, out.length * 2);
			n += deflater.deflate(out, n, out.length - n);
		}
		deflater.end();
		return java.util.Arrays.copyOf(out, n);
	}
}

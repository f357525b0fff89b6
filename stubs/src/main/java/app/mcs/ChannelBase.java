package app.mcs;

import com.Log;

import app.channel.DomainSet;

/**
 * STAND-IN for the RDP output core under OrderDecoder: drawing-order, bitmap, palette and pointer
 * decoding on the gateway, and the RDP standard-security decryption of fast-path packets. Not
 * built: the session runs in script mode, where OrderDecoder forwards updates to the browser,
 * and without RDP standard security. Each handler only logs what it was given.
 */
public abstract class ChannelBase {

	/** Decryption of fast-path packets with the encrypted flag (RDP standard security). */
	public static final class Decryptor {
		public byte[] decompress(byte[] data, int length) {
			Log.log("RDP standard security decryption not built");
			return java.util.Arrays.copyOf(data, length);
		}
	}

	/** Drawing orders outside script mode. */
	public static final class OrderHandler {
		public void process(PacketWriter packet, int numberOrders) {
			Log.log("Drawing orders outside script mode not built: " + numberOrders);
		}
	}

	protected final ClientSession session;
	protected final Decryptor decompressor = new Decryptor();
	protected final OrderHandler dataHandler = new OrderHandler();

	protected ChannelBase(DomainSet domains, ClientSession session) {
		this.session = session;
	}

	protected void processCommand(PacketWriter packet) {
		Log.log("Bitmap update outside script mode not built");
	}

	protected void processDelta(PacketWriter packet) {
		Log.log("Palette update not built");
	}

	protected void processEvent(PacketWriter packet, int bpp) {
		Log.log("Colour pointer not built");
	}

	protected void processData(PacketWriter packet) {
		Log.log("Cached pointer not built");
	}

	protected void processFrame(PacketWriter packet) {
		Log.log("New pointer not built");
	}

	protected void resetState() {
		Log.log("Null pointer not built");
	}

	protected void clearState() {
		Log.log("Default pointer not built");
	}

	protected abstract void readHeader(PacketWriter packet, int length);
}

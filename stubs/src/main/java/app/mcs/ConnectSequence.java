package app.mcs;

import com.Log;

/**
 * STAND-IN for the RDP connect sequence after the security negotiation: MCS Connect-Initial with
 * the GCC client blocks, Erect Domain, Attach User, Channel Join, Client Info, licensing, the
 * capability exchange and finalization, input PDUs, and the slow-path share-data PDUs on the
 * I/O channel. None of it is built: the session goes straight on to routing what the server
 * sends, under the user id and channel ids such a sequence would have given.
 */
public final class ConnectSequence {

	/** The user id an Attach User Confirm would have given. */
	public static final int USER_ID = 1007;

	private ConnectSequence() {
	}

	public static void run(RdpConnection connection, ConnectionOptions options, ClientSession session) {
		Log.log("RDP connect sequence not built (stand-in): routing from now on");
		session.transport = new Transport(connection, USER_ID);
		session.ioChannelId = 1003;
	}

	/** A slow-path PDU on the I/O channel. */
	public static void shareData(PacketWriter data) {
		Log.log("Slow-path PDU on the I/O channel not built: " + (data.limit() - data.position()) + " bytes");
	}
}

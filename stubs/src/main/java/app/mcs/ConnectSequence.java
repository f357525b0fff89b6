package app.mcs;

import com.Log;

import app.channel.VirtualChannel;
import app.garrono.GarronoChannel;
import clipboard.ClipboardChannel;
import rdp.channel.DynamicChannelManager;
import rdp.channel.display.DisplayControlChannel;

/**
 * STAND-IN for the RDP connect sequence after the security negotiation: MCS Connect-Initial with
 * the GCC client blocks, Erect Domain, Attach User, Channel Join, Client Info, licensing, the
 * capability exchange and finalization, input PDUs, and the slow-path share-data PDUs on the
 * I/O channel. None of it is built: the session goes straight on to routing what the server
 * sends, under the user id and channel ids such a sequence would have given: the I/O channel 1003
 * and, in the order the client data would list them, the session's drive channel (rdpdr) 1004, cliprdr 1005 (unless the clipboard is off) and
 * drdynvc 1006 (the display control channel registered with it).
 */
public final class ConnectSequence {

	/** The user id an Attach User Confirm would have given. */
	public static final int USER_ID = 1007;

	private ConnectSequence() {
	}

	public static void run(RdpConnection connection, ConnectionOptions options, ClientSession session, GarronoChannel drive) {
		Log.log("RDP connect sequence not built (stand-in): routing from now on");
		session.transport = new Transport(connection, USER_ID);
		session.ioChannelId = 1003;
		join(session, drive, 1004);
		if (options.settings.clipboard)
			join(session, new ClipboardChannel(session), 1005);
		DynamicChannelManager dynamic = new DynamicChannelManager("drdynvc", session);
		dynamic.registerChannel(new DisplayControlChannel());
		join(session, dynamic, 1006);
	}

	/** A channel joined under id, started and registered for routing. */
	private static void join(ClientSession session, VirtualChannel channel, int id) {
		channel.channelId = id;
		channel.start();
		session.register(channel);
	}

	/** A slow-path PDU on the I/O channel. */
	public static void shareData(PacketWriter data) {
		Log.log("Slow-path PDU on the I/O channel not built: " + (data.limit() - data.position()) + " bytes");
	}
}

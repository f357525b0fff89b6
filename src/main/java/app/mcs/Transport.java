package app.mcs;

import java.io.IOException;

/**
 * The MCS send-data request layer: packets for a channel get room for the TPKT, X.224 data and
 * MCS headers, which send fills in before the packet goes out on the connection.
 */
public final class Transport {

	/** TPKT (4) + X.224 data (3) + MCS send-data request (8). */
	private static final int HEADER = 15;
	private final RdpConnection connection;
	private final int userId;

	public Transport(RdpConnection connection, int userId) {
		this.connection = connection;
		this.userId = userId;
	}

	/** A packet for size bytes of channelId's data, its position after the headers. */
	public PacketWriter allocate(int channelId, int size) {
		PacketWriter packet = new PacketWriter(HEADER + size);
		packet.skip(HEADER);
		packet.setStart(HEADER);
		return packet;
	}

	/** Sends a flipped packet from allocate as an MCS send-data request on channelId. */
	public void send(PacketWriter packet, int channelId, int flags, boolean immediate) throws IOException {
		int length = packet.getLength() - HEADER;
		packet.setPosition(7);
		packet.writeByte(25 << 2); // sendDataRequest
		packet.writeShortBigEndian(userId - 1001);
		packet.writeShortBigEndian(channelId);
		packet.writeByte(0x70); // high priority, segmentation begin and end
		packet.writeShortBigEndian(0x8000 | length);
		connection.sendDataPdu(packet, connection.output);
	}
}

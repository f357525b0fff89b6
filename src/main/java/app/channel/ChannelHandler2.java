package app.channel;

import app.mcs.PacketReader;

/**
 * A static channel whose whole PDUs the session's router hands over (processPacket) and which
 * start (start2) puts back to its state before any PDU.
 */
public interface ChannelHandler2 {

	void processPacket(PacketReader packet);

	void start2();
}

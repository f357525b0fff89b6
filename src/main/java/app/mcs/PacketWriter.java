package app.mcs;

/**
 * The RDP packet buffer under the name its writers use (see PacketReader).
 */
public class PacketWriter extends PacketReader {

	public PacketWriter(int size) {
		super(size);
	}

	public PacketWriter(byte[] data) {
		super(data);
	}

	public PacketWriter(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}

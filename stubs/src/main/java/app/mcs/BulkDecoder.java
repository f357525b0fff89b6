package app.mcs;

import app.mcs.errors.ChannelException;

/**
 * STAND-IN for RDP bulk decompression (MPPC 8K/64K, NCRUSH, XCRUSH), which is not built: the
 * client never offers compression, and a compressed update is refused.
 */
public final class BulkDecoder {

	public PacketWriter decodeBulk(PacketWriter packet, int size, int flags, Object[] args) throws ChannelException {
		throw new ChannelException("Bulk compression " + (flags & 15) + " not supported");
	}
}

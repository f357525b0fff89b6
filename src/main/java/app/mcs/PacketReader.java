package app.mcs;

import java.io.UnsupportedEncodingException;

/**
 * The RDP packet buffer: a byte array with a position, a start (the first byte after the headers
 * that are filled in last) and an end. Values are little-endian unless the name says otherwise.
 * Readers and writers use the same class; PacketWriter is this class under the writers' name.
 */
public class PacketReader {

	protected byte[] data;
	protected int position;
	protected int start;
	protected int end;
	/** The wait state of the request a clipboard PDU answers (a long[] {forced, poll time}), or null. */
	public Object waitInfo;

	public PacketReader(int size) {
		this(new byte[size], 0, size);
	}

	public PacketReader(byte[] data) {
		this(data, 0, data.length);
	}

	public PacketReader(byte[] data, int offset, int length) {
		this.data = data;
		this.position = offset;
		this.end = offset + length;
	}

	public final int readByte() {
		return data[position++] & 0xff;
	}

	public final int readShort() {
		int v = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8;
		position += 2;
		return v;
	}

	/** UINT16, as the fast-path update sizes and order counts are. */
	public final int readLength() {
		return readShort();
	}

	public final int readInt() {
		int v = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8 | (data[position + 2] & 0xff) << 16 | (data[position + 3] & 0xff) << 24;
		position += 4;
		return v;
	}

	/** UINT32, as in CHANNEL_PDU_HEADER. */
	public final int readValue() {
		return readInt();
	}

	public final int readDword() {
		return readInt();
	}

	public final long readLong() {
		return (readInt() & 0xffffffffL) | ((long) readInt() << 32);
	}

	public final int readShortBigEndian() {
		int v = (data[position] & 0xff) << 8 | (data[position + 1] & 0xff);
		position += 2;
		return v;
	}

	public final void writeByte(int v) {
		data[position++] = (byte) v;
	}

	public final void writeShort(int v) {
		data[position++] = (byte) v;
		data[position++] = (byte) (v >> 8);
	}

	public final void writeInt(int v) {
		writeShort(v);
		writeShort(v >> 16);
	}

	public final void writeValue(int v) {
		writeInt(v);
	}

	public final void writeDword(int v) {
		writeInt(v);
	}

	/** The first n characters of s as single bytes. */
	public final void writeAscii(String s, int n) {
		writeString(s, n);
	}

	/** n bytes of s in UTF-16LE and a two-byte zero terminator. */
	public final void writeUnicode(String s, int n) {
		writeText(s, "UTF-16LE", n);
		writeShort(0);
	}

	public final void writeBytes(byte[] b, int n) {
		System.arraycopy(b, 0, data, position, Math.min(n, b.length));
		position += n;
	}

	public final void writeShortBigEndian(int v) {
		data[position++] = (byte) (v >> 8);
		data[position++] = (byte) v;
	}

	/** The first n characters of s as single bytes. */
	public final void writeString(String s, int n) {
		for (int i = 0; i < n; i++)
			data[position++] = (byte) s.charAt(i);
	}

	/** s in the given encoding, at most n bytes. */
	public final void writeText(String s, String encoding, int n) {
		byte[] b;
		try {
			b = s.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		int len = Math.min(n, b.length);
		System.arraycopy(b, 0, data, position, len);
		position += len;
	}

	public final int position() {
		return position;
	}

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	/** Moves to an absolute position. */
	public final void seek(int position, ClientSession session) {
		this.position = position;
	}

	/** Moves to an absolute position. */
	public final void seek(int position) {
		this.position = position;
	}

	/** Remembers the position as the start, where rewind goes back to. */
	public final void mark() {
		start = position;
	}

	/** The position plus offset. */
	public final int positionAt(int offset) {
		return position + offset;
	}

	public final void skip(int n) {
		position += n;
	}

	/** Back to the start. */
	public final void rewind() {
		position = start;
	}

	/** Back to the start after the packet was sent, ready to be filled again. */
	public final void reset() {
		position = start;
	}

	public final void setStart(int start) {
		this.start = start;
	}

	public final int limit() {
		return end;
	}

	public final int getLimit() {
		return end;
	}

	public final int getEnd() {
		return end;
	}

	public final void setEnd(int end) {
		this.end = end;
	}

	/** The end set to the position, for a packet just written. */
	public final void markEnd() {
		end = position;
	}

	/** The end set to the position and the position back to the start, for a packet to be read or sent. */
	public final void flip() {
		end = position;
		position = start;
	}

	public final int size() {
		return end;
	}

	public final int getLength() {
		return end;
	}

	public final int length() {
		return end;
	}

	/** The end set to the position, for a packet just written. */
	public final void finish() {
		end = position;
	}

	public final void copyTo(byte[] target, int targetOffset, int from, int length) {
		System.arraycopy(data, from, target, targetOffset, length);
	}

	public final void copyBytes(byte[] target, int targetOffset, int from, int length) {
		System.arraycopy(data, from, target, targetOffset, length);
	}

	/** Copies length bytes of source from sourceOffset to to, and moves after them. */
	public final void append(PacketReader source, int sourceOffset, int to, int length) {
		System.arraycopy(source.data, sourceOffset, data, to, length);
		position = to + length;
	}

	public final void copyToArray(byte[] target, int targetOffset, int from, int length) {
		System.arraycopy(data, from, target, targetOffset, length);
	}

	public final void copyFrom(byte[] source, int sourceOffset, int to, int length) {
		System.arraycopy(source, sourceOffset, data, to, length);
	}

	public final void copyFromArray(byte[] source, int sourceOffset, int to, int length) {
		System.arraycopy(source, sourceOffset, data, to, length);
	}

	public final void copyTo(PacketReader target, int from, int to, int length) {
		System.arraycopy(data, from, target.data, to, length);
	}

	public final void copyFrom(PacketReader source, int sourceOffset, int to, int length) {
		System.arraycopy(source.data, sourceOffset, data, to, length);
	}

	/** Gives the buffer up; buffers are not pooled, so nothing is kept. */
	public final void release() {
	}
}

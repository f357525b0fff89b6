package clipboard;

import app.mcs.PacketReader;

/**
 * One clipboard format of the RDP clipboard channel: read takes the server's data of the format
 * to the browser, send gives the browser's pending data to the server (through the request).
 */
public abstract class ClipHandler
{
	/** CF_TEXT */
	public static final int ansiFormat = 1;
	/** CF_DIB */
	public static final int imageFormat = 8;
	/** CF_UNICODETEXT */
	public static final int unicodeFormat = 13;

	public abstract boolean matches(int formatid);

	public abstract int getFormat();

	public abstract void read(PacketReader packet, int length, ClipRequest cReq);

	public abstract void clear();

	public abstract void send(ClipRequest cReq);
}

package clipboard;

import com.Log;

import app.channel.VirtualChannel;
import app.mcs.ClientSession;
import app.mcs.PacketReader;
import app.mcs.PacketWriter;

/**
 * The static clipboard channel "cliprdr" (MS-RDPECLIP): on the server's monitor-ready the
 * client's capabilities and format list go out; a server format list is confirmed and its text
 * (Unicode, else ANSI) or bitmap asked for, and the data response goes to that format's handler,
 * which takes it to the browser. Text or an image the browser copied is offered with a format
 * list, and the server's data request is answered by the format's handler through send.
 */
public final class ClipboardChannel extends VirtualChannel implements ClipRequest
{
	private final SessionState state = new SessionState();
	private volatile int requested = 0;
	private int[] offered = new int[0];

	public ClipboardChannel(ClientSession owner)
	{
		super(owner);
		for (ClipHandler h : new ClipHandler[] {new AnsiClipHandler(), new UnicodeClipHandler(), new ImageClipHandler()})
			state.handlers.put(h.getFormat(), h);
	}

	@Override
	public String getName()
	{
		return "cliprdr";
	}

	@Override
	public int getType()
	{
		return 0xC0A00000;
	}

	@Override
	public void stop()
	{
		owner = null;
	}

	@Override
	public void handle(PacketReader packet)
	{
		int type = packet.readShort();
		int flags = packet.readShort();
		int length = packet.readInt();
		switch (type) {
		case 1: // monitor ready
			PacketWriter caps = pdu(7, 0, 12 + 4);
			caps.writeShort(1);
			caps.writeShort(0);
			caps.writeShort(1); // general capability set, version 2, no flags (short format names)
			caps.writeShort(12);
			caps.writeInt(2);
			caps.writeInt(0);
			send(caps);
			sendFormatList();
			break;
		case 2: // format list: short names, 4-byte id and 32 bytes of name each
			int[] formats = new int[length / 36];
			for (int i = 0; i < formats.length; i++) {
				formats[i] = packet.readInt();
				packet.skip(32);
			}
			send(pdu(3, 1, 0));
			int format = 0;
			for (int f : new int[] {ClipHandler.unicodeFormat, ClipHandler.ansiFormat, ClipHandler.imageFormat})
				for (int g : formats)
					if (format == 0 && f == g)
						format = f;
			if (format != 0) {
				requested = format;
				PacketWriter request = pdu(4, 0, 4);
				request.writeInt(format);
				send(request);
			}
			break;
		case 4: // format data request
			ClipHandler handler = state.handlers.get(packet.readInt());
			if (handler != null)
				handler.send(this);
			else
				send(pdu(5, 2, 0));
			break;
		case 5: // format data response
			ClipHandler reader = state.handlers.get(requested);
			if ((flags & 1) != 0 && reader != null)
				reader.read(packet, length, this);
			break;
		default: // capabilities, format list response, locks
			break;
		}
	}

	/** Text the browser copied (base64 of UTF-8), offered to the server as Unicode and ANSI text. */
	public void offerText(String base64)
	{
		state.pendingText("1" + base64);
		offered = new int[] {ClipHandler.unicodeFormat, ClipHandler.ansiFormat};
		sendFormatList();
	}

	/** An image the browser copied (a PNG data URL), offered to the server as a DIB. */
	public void offerImage(String dataUrl)
	{
		state.pendingImage("1" + dataUrl);
		offered = new int[] {ClipHandler.imageFormat};
		sendFormatList();
	}

	private void sendFormatList()
	{
		int[] formats = offered;
		PacketWriter list = pdu(2, 0, formats.length * 36);
		for (int f : formats) {
			list.writeInt(f);
			list.skip(32);
		}
		send(list);
	}

	private static PacketWriter pdu(int type, int flags, int length)
	{
		PacketWriter p = new PacketWriter(8 + length);
		p.writeShort(type);
		p.writeShort(flags);
		p.writeInt(length);
		return p;
	}

	private void send(PacketWriter p)
	{
		p.flip();
		sendPacket(p);
	}

	@Override
	public ClientSession getServer()
	{
		return owner;
	}

	@Override
	public SessionState getState()
	{
		return state;
	}

	/** The format data response to the server's request. */
	@Override
	public void send(byte[] data, int length)
	{
		PacketWriter response = pdu(5, 1, length);
		response.copyFrom(data, 0, response.position(), length);
		response.skip(length);
		send(response);
		Log.log("Clipboard data sent: " + length + " bytes");
	}
}

/*
 * Moves UTF-16LE clipboard text between the remote side and the browser. read copies the packet
 * bytes into pendingUnicode, which wakes any BrowserClipSender waiting on waitMonitor, then starts
 * a new sender thread. send converts the session's pending Base64 UTF-8 text into UTF-16LE for the
 * request.
 */
package clipboard;

import app.mcs.PacketReader;

import com.Log;
import com.selranex.socketjw.codec.Base64;

import java.io.ByteArrayOutputStream;

public final class UnicodeClipHandler extends ClipHandler
{
	/**
	 * BrowserClipSender waits on waitMonitor for newer data; waiting is volatile so pendingUnicode
	 * can test it without the monitor.
	 */
	protected Object waitMonitor = new Object();
	protected volatile boolean waiting = false;
	private Object lock = new Object();
	private byte[] unicodeData = null;
	
	@Override
	public final boolean matches(int formatid)
	{
		return formatid == ClipHandler.unicodeFormat;
	}
	
	@Override
	public final int getFormat()
	{
		return ClipHandler.unicodeFormat;
	}

	@Override
	public final void read(PacketReader packet, int length, clipboard.ClipRequest cReq)
	{
		if (length <= 0)
		{
			// A zero or negative length is raised to 1, so at least one byte is tried.
			length = 1;
		}
		
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		
		// Take bytes until the length is reached or the packet holds no more
		try
		{
			// A failing readByte ends the loop through the catch below, keeping whatever arrived
			// before it.
			while (received.size() < length)
			{
				received.write(packet.readByte());
			}
		}
		catch (Exception e)
		{
		}
		
		// An empty read becomes a single zero byte, so the sender still gets data.
		byte[] str1 = received.size() > 0 ? received.toByteArray() : new byte[1];
		
		try
		{
			pendingUnicode(str1);
			
			new Thread(new BrowserClipSender(cReq.getServer().scriptEngine, this, true, cReq.getState(), packet.waitInfo), "Unicode clipBoardSend to browser").start();
		}
		catch (Throwable t)
		{
			Log.write("Unicode handler error: " + t.getMessage());
		}
	}
	
	// A null argument takes and clears the pending data; storing new data wakes a waiting sender
	protected final byte[] pendingUnicode(byte[] unicodeData)
	{
		byte[] unicode;
		
		if (unicodeData == null)
		{
			synchronized (lock)
			{
				unicode = this.unicodeData;
				this.unicodeData = null;
				return unicode;
			}
		}
		
		synchronized (lock)
		{
			this.unicodeData = unicodeData;
		}
		
		// waiting is checked outside the monitor to skip locking, then again inside so no notify
		// is sent after the waiter has given up.
		if (waiting)
		{
			synchronized (waitMonitor)
			{
				if (waiting)
				{
					waitMonitor.notifyAll();
				}
			}
		}
		
		return null;
	}
	
	@Override
	public final void clear()
	{
		synchronized (lock)
		{
			unicodeData = null;
		}
	}
	
	@Override
	public final void send(clipboard.ClipRequest cReq)
	{
		byte[] unicodeData = null;
		clipboard.SessionState state = cReq.getState();
		String clipStr = state.pendingText(null);
		
		if (clipStr.length() == 0)
		{
			unicodeData = new byte[0];
		}
		else
		{
			clipStr = clipStr.substring(1);
			// The text is put back under the marker "2".
			state.pendingText("2" + clipStr);
			
			try
			{
				unicodeData = Base64.decode(clipStr);
			}
			catch (Exception e)
			{
				try
				{
					unicodeData = "Error base64 Unicode RDP Text".getBytes("UTF-8");
				}
				catch (Exception iole)
				{
				}
			}
			
			try
			{
				clipStr = new String(unicodeData, "UTF-8").replace('\n', '\n');
				// UTF-8 from the browser becomes UTF-16LE, two bytes per BMP character.
				unicodeData = clipStr.getBytes("UTF-16LE");
			}
			catch (Exception ulle)
			{
				try
				{
					unicodeData = "Error base64 Unicode Text2".getBytes("UTF-16LE");
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		if (unicodeData.length > 0)
		{
			cReq.send(unicodeData, unicodeData.length);
		}
		else
		{
			// An empty payload becomes a newline, which encodes as the two bytes 0A 00.
			clipStr = "\n";
			
			try
			{
				unicodeData = clipStr.getBytes("UTF-16LE");
			} 
			catch (Exception ex)
			{
				// If the encoding fails, two zero bytes still give the request a non-empty reply.
				unicodeData = new byte[2];
			}
			
			cReq.send(unicodeData, unicodeData.length);
		}
	}
}

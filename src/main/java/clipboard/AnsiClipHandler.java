/*
 * Moves 8-bit clipboard text between the remote side and the browser in both directions. read
 * collects packet bytes up to a zero terminator, decodes them, parks the string with pendingText
 * and starts a BrowserClipSender thread, which later takes it with pendingText(null). send goes
 * the other way: it takes the session's pending browser text, strips its one-character prefix,
 * Base64-decodes it as UTF-8, normalises line breaks to CR LF and re-encodes it before handing the
 * bytes to the request. A charset name that fails to work is blanked in the session, so later
 * calls fall back at once.
 */
package clipboard;

import com.selranex.socketjw.WebSocketUtil;
import app.mcs.PacketReader;

import com.Log;
import com.selranex.socketjw.codec.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Handles 8-bit text. It uses the session's clipCharset as a charset name when one is set, and the
 * platform default otherwise.
 */
public final class AnsiClipHandler extends ClipHandler
{
	/**
	 * Guards ansiText, which the packet-reading thread writes and the sender thread takes.
	 */
	private Object lock = new Object();
	/**
	 * Text waiting for the sender thread; null when nothing is pending.
	 */
	private String ansiText = null;
	
	@Override
	public final boolean matches(int formatid)
	{
		return formatid == ClipHandler.ansiFormat;
	}
	
	@Override
	public final int getFormat()
	{
		return ClipHandler.ansiFormat;
	}
	
	@Override
	public final void read(PacketReader packet, int length, clipboard.ClipRequest cReq)
	{
		int chIn = 0;
		int idx = 0;
		String ansiStr = "";
		String conversionTable = "";
		
		// A zero or negative length reads nothing, leaves ansiStr empty and ends at the check
		// below without starting a sender.
		if (length <= 0)
		{
			Log.write("Clip length is unexpected: " + length);
		}
		else
		{
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			
			try
			{
				while (idx < length)
				{
					chIn = packet.readByte();
					idx++;
					// A zero byte ends the string. For bytes 48 69 00 with length 5, "Hi" is
					// decoded here, the loop breaks after three reads and the drain loop below
					// skips the last two.
					if (chIn == 0)
					{
						// Keep only the bytes before the terminator
						byte[] str = received.toByteArray();
						
						// Each null check is needed because the session or its charset may be
						// absent; any of them falls back to the default charset.
						if (cReq.getServer() != null && cReq.getServer().clipCharset != null && cReq.getServer().clipCharset.length() > 0)
						{
							conversionTable = cReq.getServer().clipCharset;
						}
						
						try
						{
							String newStr;
							
							if (conversionTable.length() > 0)
							{
								try
								{
									newStr = new String(str, conversionTable);
								}
								catch (Exception ex)
								{
									// Blanking the session charset stops every later clip from
									// retrying a name that has already failed.
									cReq.getServer().clipCharset = "";
									newStr = new String(str);
									Log.write("Failed1 to use conversion table for ansi clipboard: " + conversionTable);
								}
							}
							else
							{
								newStr = new String(str);
							}
							
							// An empty decoded string keeps the byte-by-byte text built so far
							// instead.
							if (newStr.length() > 0)
							{
								ansiStr = newStr;
							}
						}
						catch (Exception ex)
						{
						}
						break;
					}
					else
					{
						received.write(chIn);
						// One char per byte builds a fallback string, which is what remains if no
						// zero terminator arrives within the length.
						ansiStr += (char)(chIn & 0xFF);
					}
				}
				
				// Consume the rest of the announced length
				while (idx < length)
				{
					idx++;
					packet.readByte();
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// Nothing usable was read, so no sender thread is started.
		if (ansiStr.length() <= 0)
		{
			Log.write("Clip2 length is unexpected: " + length);
			return;
		}
		
		try
		{			
			pendingText(ansiStr);
			// The sender runs on its own thread, so the packet reader is not blocked while it
			// waits on session locks.
			new Thread(new BrowserClipSender(cReq.getServer().scriptEngine, this, false, cReq.getState(), packet.waitInfo), "ClipBoardSend to browser").start();
		}
		catch (Throwable t)
		{
			Log.write("Thread error: " + t.getMessage());
		}
	}
	
	// A null argument takes and clears the pending text, anything else stores it
	protected final String pendingText(String text)
	{
		// Taking and clearing happen under one lock, so each stored text is handed out at most
		// once.
		String ansiText;
		
		if (text == null)
		{
			synchronized (lock)
			{
				ansiText = this.ansiText;
				this.ansiText = null;
				return ansiText;
			}
		}
		
		synchronized (lock)
		{
			this.ansiText = text;
		}
		
		return null;
	}
	
	@Override
	public final void clear()
	{
		synchronized (lock)
		{
			ansiText = null;
		}
	}
	
	@Override
	public final void send(clipboard.ClipRequest cReq)
	{
		byte[] ansiData = null;
		clipboard.SessionState state = cReq.getState();
		// The session text holds a one-character prefix followed by Base64 of UTF-8 text.
		String clipStr = state.pendingText(null);
		String conversionTable = "";
		
		if (cReq.getServer() != null && cReq.getServer().clipCharset != null && cReq.getServer().clipCharset.length() > 0)
		{
			conversionTable = cReq.getServer().clipCharset;
		}
		
		if (clipStr.length() == 0)
		{
			ansiData = new byte[0];
		}
		else
		{
			// Drops the prefix before decoding; the pending marker is then set to "2".
			clipStr = clipStr.substring(1);
			state.setPending("2");

			try
			{
				ansiData = Base64.decode(clipStr);
			}
			catch (Exception e)
			{
				try
				{
					// Undecodable Base64 is replaced by a fixed message, so the remote side still
					// gets a reply.
					ansiData = "Error base64 Ansi RDP Text".getBytes("UTF-8");
				}
				catch (Exception iole)
				{
				}
			}

			try
			{
				clipStr = new String(ansiData, "UTF-8");
				
				// Normalise all line endings to CR LF
				
				clipStr = WebSocketUtil.replaceAll2(clipStr, "\n\r", "\n");
				clipStr = WebSocketUtil.replaceAll2(clipStr, "\r\n", "\n");
				clipStr = WebSocketUtil.replaceAll2(clipStr, "\r", "\n");

				clipStr = WebSocketUtil.replaceAll2(clipStr, "\n", "\r\n");
				
				if (conversionTable.length() > 0)
				{
					try
					{
						// The remote side receives the text in the session charset when one is
						// set.
						ansiData = clipStr.getBytes(conversionTable);
					}
					catch (Exception ex)
					{
						cReq.getServer().clipCharset = "";
						ansiData = clipStr.getBytes();
						Log.write("Failed2 to use conversion table for ansi clipboard: " + conversionTable);
						conversionTable = "";
					}
				}
				else
				{
					ansiData = clipStr.getBytes();
				}
			}
			catch (Exception ulle)
			{
				try
				{
					ansiData = "Error base64 Ansi Text2".getBytes();
				}
				catch (Exception iole)
				{
				}
			}
		}
		
		// An empty payload is not sent; a single encoded line break goes in its place.
		if (ansiData.length > 0)
		{
			cReq.send(ansiData, ansiData.length);
			return;
		}
		
		clipStr = "\n";
		
		try
		{
			if (conversionTable.length() > 0)
			{
				ansiData = clipStr.getBytes(conversionTable);
			}
			else
			{
				ansiData = clipStr.getBytes();
			}
		} 
		catch (Exception ex)
		{
			// Even if the charset fails here, the request still receives the default-charset
			// newline.
			try
			{
				if (cReq.getServer() != null)
				{
					cReq.getServer().clipCharset = "";
				}
				
				ansiData = clipStr.getBytes();
			}
			catch (Exception ex2)
			{
			}
		}
		
		cReq.send(ansiData, ansiData.length);
	}
}

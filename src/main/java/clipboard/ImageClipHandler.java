/*
 * Carries clipboard images between the remote side and the browser. read turns a DIB from the
 * packet into PNG bytes, parks them with pngData and starts an ImageClipSender thread. When the
 * DIB cannot be read, a single space is queued through the 8-bit text handler instead. send takes
 * the browser's pending PNG data URL, converts it to a DIB and returns that to the request.
 */
package clipboard;

import app.mcs.PacketReader;

import com.Log;
import com.selranex.socketjw.codec.Base64;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class ImageClipHandler extends ClipHandler {
	
	/**
	 * Guards pngData, which is shared by the reader thread and the ImageClipSender thread.
	 */
	private Object lock = new Object();
	/**
	 * PNG bytes waiting for the sender; null once taken.
	 */
	private byte[] pngData = null;
	
	@Override
	public final boolean matches(int formatid) {
		return formatid == ClipHandler.imageFormat;
	}
	@Override
	public final int getFormat() {
		return ClipHandler.imageFormat;
	}
	
	@Override
	public final void read(PacketReader packet, int length, clipboard.ClipRequest cReq)  {
		
		try {
			// Marks the current read position and then seeks back to it, so the reads below start
			// where the packet stood.
			int position = packet.position();
			packet.mark();
			packet.seek(position);
			
			// A negative length leaves the handler without reading or sending. A zero length still
			// goes on to readImage with no bytes.
			if (length < 0)
				return;
			
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			for (int i = 0; i < length; i++)
				received.write(packet.readByte());
			byte[] bytes = received.toByteArray();
			
			Image img = clipboard.DibConverter.readImage(new ByteArrayInputStream(bytes));
			
			// Not a readable DIB: send a blank text clip instead
			if (img == null)
			{
				try
				{
					// The text handler is looked up by format in the session's handler map; the
					// cast or null access fails into the Throwable catch.
					clipboard.AnsiClipHandler handler = (clipboard.AnsiClipHandler)cReq.getState().handlers.get(ClipHandler.ansiFormat);
				
					// A single space gives the browser a text update in place of the image that
					// could not be read.
					handler.pendingText(" ");
				
					new Thread(new BrowserClipSender(cReq.getServer().scriptEngine, handler, true, cReq.getState(), packet.waitInfo), "Unicode clipBoardSend to browser on image fail").start();
				}
				catch (Throwable t)
				{
					Log.write("Unicode handler error on image fail: " + t.getMessage());
				}
				
				return;
			}
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// next() throws when no PNG writer is registered; the outer catch logs it.
			ImageWriter iw = (ImageWriter)ImageIO.getImageWritersByMIMEType("image/png").next();
			
			ImageOutputStream ios = ImageIO.createImageOutputStream(output);
			
			iw.setOutput(ios);
			
			BufferedImage argbOutImage = null;
			
			if (img instanceof BufferedImage)
			{
				argbOutImage = (BufferedImage)img;
			}
			else
			{
				// Images that are not already BufferedImages are drawn onto an ARGB buffer so the
				// PNG writer gets pixel data.
				int imageWidth = img.getWidth(null);
				int imageHeight = img.getHeight(null);
				
				argbOutImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
				
				Graphics2D graphics = argbOutImage.createGraphics();
				
				graphics.drawImage(img, 0, 0, null);
				
				graphics.dispose();
			}
			
			// Null metadata and parameters make the writer use its defaults.
			iw.write(null, new IIOImage(argbOutImage, null, null), null);
			
			ios.flush();
			output.flush();
			// Closing the image stream and disposing the writer before toByteArray ensures the PNG
			// bytes are complete.
			ios.close();
			iw.dispose();
			
			bytes = output.toByteArray();

			try
			{
				// Stores the PNG for the sender thread, which takes it with pngData(null).
				pngData(bytes);
				
				new Thread(new ImageClipSender(cReq.getServer().scriptEngine, this, cReq.getState(), packet.waitInfo), "Image clipBoardSend to browser").start();
			}
			catch (Throwable t)
			{
				Log.write("Image handler error: " + t.getMessage());
			}
		}
		catch (Exception e)
		{
			Log.write("Image handler read error: " + e.getMessage());
			Log.log(e);
		}
	}
	
	// A null argument takes and clears the pending PNG data, anything else stores it
	protected final byte[] pngData(byte[] pngData)
	{
		if (pngData == null)
		{
			synchronized(lock)
			{
				byte[] ret = this.pngData;
				this.pngData = null;
				return ret;
			}
		}
		
		synchronized(lock)
		{
			this.pngData = pngData;
		}
		
		return null;
	}
	
	@Override
	public final void clear()
	{
	}
	
	@Override
	public final void send(clipboard.ClipRequest cReq)
	{
		// With nothing pending or a failed decode, a single zero byte is sent, so the request gets
		// a non-empty reply.
		byte[] byteData = new byte[1];
		clipboard.SessionState state = cReq.getState();
		String clipStr = state.pendingImage(null);
		
		if (clipStr.length() != 0)
		{
			String pngStr = clipStr.substring(1);
			// The PNG data is put back under the marker "2" in place of whatever marker it had.
			state.pendingImage("2" + pngStr);
			
			if (pngStr.startsWith("data:image/png;base64,"))
			{
				// 22 is the length of "data:image/png;base64,", so only the Base64 body is left.
				pngStr = pngStr.substring(22);
				
				try
				{
					byte[] bytes = Base64.decode(pngStr);
					
					// ImageIO.read returns null for data no reader recognises, which is handled
					// below.
					BufferedImage bufOutImage = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
					if (bufOutImage != null)
					{
						clipboard.DibConverter dib = new clipboard.DibConverter();
						// The DIB is built at the decoded image's own width and height.
						byteData = dib.toDib(bufOutImage, bufOutImage.getWidth(), bufOutImage.getHeight());
					}
					else
					{
						Log.write("Failed to decode DIB: unreadable image");
					}
				}
				catch (IOException e)
				{
					Log.write("Failed to decode DIB: IOException");
					Log.log(e);
				}
			}
		}
		
		try
		{
			cReq.send(byteData, byteData.length);
		} 
		catch (Exception e) 
		{
			Log.write("Failed to send DIB: IOException");
		}
	}
	
	
	
}

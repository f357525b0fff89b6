/*
 * Runs on its own thread after ImageClipHandler.read to deliver a PNG to the browser. It takes the
 * pending PNG first, then, if a browser request is waiting, answers it with an empty lastClip and
 * wakes the waiters on waitLock. It then sends the PNG as a base64 data URL through W.GsetImage.
 */
package clipboard;

import com.selranex.socketjw.Session;
import com.selranex.socketjw.codec.Base64;


public final class ImageClipSender implements Runnable
{

	private Session server;
	private ImageClipHandler imageHandler;
	private SessionState state;
	private Object context;
	
	public ImageClipSender(Session socket, ImageClipHandler handler, SessionState sessionstate, Object waitinfo)
	{
		server = socket;
		imageHandler = handler;
		state = sessionstate;
		context = waitinfo;
	}
	
	@Override
	public final void run()
	{
		// Taking the data first clears it from the handler even if the send below fails.
		byte[] pngData = imageHandler.pngData(null);
		
		try
		{
			if (state.clipPending)
			{
				try
				{
					synchronized (state.waitLock)
					{
						// clipPending is checked again under waitLock because another sender may
						// have cleared it since the first check.
						if (state.clipPending)
						{
							state.clipPending = false;
							// An empty lastClip tells the woken request that no text came with
							// this clip.
							state.lastClip = "";
							state.waitLock.notifyAll();
						}
					}
				}
				catch (Exception ex)
				{
				}
			}
			
			String pngStr;
			if (pngData != null && (pngStr = Base64.encode(pngData)).length() > 0)
			{
				server.send("W.GsetImage(\"data:image/png;base64," + pngStr + "\");", false);
			}
		}
		catch (Exception e)
		{
		}
		
		// References are dropped so the finished thread holds nothing.
		server = null;
		imageHandler = null;
		state = null;
		context = null;
	}
}

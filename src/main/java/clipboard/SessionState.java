package clipboard;

import java.util.HashMap;
import java.util.Map;

/**
 * The clipboard state of one RDP session: the handlers by format, the browser's pending text and
 * image (a one-character prefix, "1" new from the browser, "2" given to the server or known to
 * the browser, then the base64 of the UTF-8 text or the PNG data URL), the text the browser
 * knows (clipText), and a browser request waiting for the clipboard (clipPending, answered
 * through lastClip under waitLock).
 */
public final class SessionState
{
	public final Object stateLock = new Object();
	public final Object textLock = new Object();
	public final Object waitLock = new Object();
	public volatile boolean clipPending = false;
	public volatile String clipText = "";
	public volatile String lastClip = "";
	/** How long the browser's last clipboard poll waited, in ms. */
	public volatile long pollTime = 0L;
	public final Map<Integer, ClipHandler> handlers = new HashMap<Integer, ClipHandler>();
	private String pendingText = "";
	private String pendingImage = "";

	/** A null argument reads the pending text, anything else replaces it. */
	public synchronized String pendingText(String text)
	{
		if (text != null)
			pendingText = text;
		return pendingText;
	}

	/** A null argument reads the pending image, anything else replaces it. */
	public synchronized String pendingImage(String image)
	{
		if (image != null)
			pendingImage = image;
		return pendingImage;
	}

	/** Sets the prefix of the pending text. */
	public synchronized void setPending(String prefix)
	{
		pendingText = prefix + (pendingText.length() > 0 ? pendingText.substring(1) : "");
	}
}

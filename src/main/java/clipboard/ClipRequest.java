package clipboard;

import app.mcs.ClientSession;

/**
 * A format data exchange on the clipboard channel: the RDP session it runs in, the session's
 * clipboard state, and send, which answers the server's data request with length bytes of data.
 */
public interface ClipRequest
{
	ClientSession getServer();

	SessionState getState();

	void send(byte[] data, int length);
}

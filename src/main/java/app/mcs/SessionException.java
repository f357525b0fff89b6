package app.mcs;

/** An RDP session failed on the server's side. */
public class SessionException extends Exception {
	public SessionException(String message) {
		super(message);
	}
}

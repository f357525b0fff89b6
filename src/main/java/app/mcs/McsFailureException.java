package app.mcs;

/** The server sent an X.224/MCS packet other than the one expected, or refused the connection. */
public class McsFailureException extends Exception {
	public McsFailureException(String message) {
		super(message);
	}
}

package app.mcs.errors;

/** A channel's data could not be decoded. */
public class ChannelException extends Exception {
	public ChannelException(String message) {
		super(message);
	}
}

package app.mcs.errors;

/** A PDU of the RDP protocol could not be read. */
public class ProtocolException extends Exception {
	public ProtocolException(String message) {
		super(message);
	}
}

package credssp;

import java.io.IOException;
import java.net.Socket;

import app.mcs.ConnectionOptions;

/**
 * STAND-IN for CredSSP (NLA: TSRequest, SPNEGO/NTLM, public-key binding, TSCredentials), which is
 * not built: authenticate fails, so RdpConnection takes its CredSSP failure path (a retry with
 * TLS only, or W.failedNLA for Hyper-V).
 */
public final class CredentialEncryptor {

	private CredentialEncryptor() {
	}

	/** Would return {Socket, DataInputStream, DataOutputStream} of the authenticated TLS connection. */
	public static Object authenticate(long[] maxConnections, ConnectionOptions options, Socket socket, String user, String password, String domain, String server, String workstation) throws IOException {
		throw new IOException("CredSSP: not built in this gateway");
	}
}

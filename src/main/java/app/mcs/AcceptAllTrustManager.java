package app.mcs;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trusts every server certificate: the RDP TLS layer checks none (see RdpSocketNegotiator). */
public final class AcceptAllTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}

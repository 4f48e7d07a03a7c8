package com.lannobex.portalspy.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A server presented a certificate chain that is not trusted. Thrown by the trust manager during the
 * handshake, so it travels as the cause of the connection failure; it carries the chain so that the
 * user can choose to trust it (see {@link ServerCerts#serverTrustCheck(Throwable)}).
 */
public class ServerTrustException extends CertificateException {

	private static final long serialVersionUID = 1L;

	private final X509Certificate[] serverCerts;

	public ServerTrustException(String message, X509Certificate[] serverCerts, Throwable cause) {
		super(message, cause);
		this.serverCerts = serverCerts == null ? new X509Certificate[0] : serverCerts.clone();
	}

	public X509Certificate[] getServerCerts() {
		return serverCerts.clone();
	}
}

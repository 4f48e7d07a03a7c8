package com.lannobex.portalspy.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.lannobex.portalspy.framework.ErrorUtils;

/**
 * The server certificates the user chose to trust (~/.siterise/certs/servercerts), and a trust
 * manager that trusts them besides the JDK's certificate authorities. A server trusted by neither
 * fails the handshake with a {@link ServerTrustException} carrying its chain.
 */
public class ServerCerts extends CertStore {

	private static final ServerCerts INSTANCE = new ServerCerts();

	private ServerCerts() {
		super("servercerts");
	}

	public static ServerCerts getInstance() {
		return INSTANCE;
	}

	/** @return the ServerTrustException that caused the failure, null if it is not a trust failure */
	public static ServerTrustException serverTrustCheck(Throwable error) {
		return error == null ? null : ErrorUtils.getTypedErrorCause(error, ServerTrustException.class);
	}

	/** A trust manager for the stores as they are now: the JDK's authorities and the accepted certificates. */
	public X509TrustManager getTrustManager() throws SSLException {
		final X509TrustManager jdk = trustManager(null);
		final X509TrustManager accepted = trustManager(load());
		return new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				jdk.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					jdk.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					try {
						accepted.checkServerTrusted(chain, authType);
					} catch (CertificateException e2) {
						throw new ServerTrustException("Untrusted server certificate: "
								+ (chain.length > 0 ? chain[0].getSubjectX500Principal() : "none"), chain, e);
					}
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> all = new ArrayList<X509Certificate>();
				for (X509Certificate c : jdk.getAcceptedIssuers()) {
					all.add(c);
				}
				for (X509Certificate c : accepted.getAcceptedIssuers()) {
					all.add(c);
				}
				return all.toArray(new X509Certificate[all.size()]);
			}
		};
	}

	private static X509TrustManager trustManager(KeyStore ks) throws SSLException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
			throw new SSLException("No X509 trust manager");
		} catch (SSLException e) {
			throw e;
		} catch (Exception e) {
			throw new SSLException(e);
		}
	}
}

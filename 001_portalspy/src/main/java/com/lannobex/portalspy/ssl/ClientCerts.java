package com.lannobex.portalspy.ssl;

/**
 * The client certificates the user registered for SSL client authentication (~/.siterise/certs/clientcerts).
 */
public class ClientCerts extends CertStore {

	private static final ClientCerts INSTANCE = new ClientCerts();

	private ClientCerts() {
		super("clientcerts");
	}

	public static ClientCerts getInstance() {
		return INSTANCE;
	}
}

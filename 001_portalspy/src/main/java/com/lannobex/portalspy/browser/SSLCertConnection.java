package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebResponse;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SSOConnection for servers that authenticate the client by its SSL certificate (mutual TLS).
 * No user name or password is involved: the certificate is presented by the JVM's SSL context, into which the
 * client certificate store (ssl.ClientCerts) is loaded.
 */
public class SSLCertConnection implements SSOConnection {

	private static final Log LOG = LogFactory.getLog(SSLCertConnection.class);

	protected String url;

	/**
	 * @param url URL of the server to log into; must be https.
	 * @throws SSOException if the URL cannot be parsed or is not https.
	 */
	public SSLCertConnection(String url) throws SSOException {
		this.url = url;
		try {
			if (!"https".equalsIgnoreCase(new URL(url).getProtocol())) {
				throw new SSOException("Client certificate authentication needs an https URL: " + url);
			}
		} catch (SSOException ssoe) {
			throw ssoe;
		} catch (Exception e) {
			LOG.error(e);
			throw new SSOException(e);
		}
	}

	/**
	 * Opens the server's page over SSL, presenting the client certificate.
	 *
	 * @param username ignored
	 * @param password ignored
	 */
	@Override
	public WebConnection login(String username, String password) throws SSOException {
		WebClient browser = new WebClient();
		try {
			Page page = browser.getPage(url);
			WebResponse resp = page.getWebResponse();
			LOG.debug("Status code: " + resp.getStatusCode());
			if (resp.getStatusCode() == 401 || resp.getStatusCode() == 403) {
				throw new SSOException("Client certificate not accepted by " + url + ": " + resp.getStatusCode() + " "
						+ resp.getStatusMessage());
			}
		} catch (SSOException ssoe) {
			throw ssoe;
		} catch (Exception e) {
			LOG.error(e);
			throw new SSOException(e);
		}
		return browser.getBrowserConnection();
	}
}

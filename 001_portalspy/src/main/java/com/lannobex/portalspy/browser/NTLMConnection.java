package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebResponse;

import java.net.InetAddress;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SSOConnection for servers behind Windows (NTLM challenge/response) authentication.
 * A user name may carry its domain as "DOMAIN\\user" or "user@domain".
 */
public class NTLMConnection implements SSOConnection {

	private static final Log LOG = LogFactory.getLog(NTLMConnection.class);

	protected String url;
	protected String host;
	private int port;

	/**
	 * @param url URL of the server to log into.
	 * @throws SSOException if the URL cannot be parsed.
	 */
	public NTLMConnection(String url) throws SSOException {
		this.url = url;
		try {
			URL u = new URL(url);
			host = u.getHost();
			port = u.getPort();
		} catch (Exception e) {
			LOG.error(e);
			throw new SSOException(e);
		}
	}

	@Override
	public WebConnection login(String username, String password) throws SSOException {
		String user = username;
		String domain = null;
		if (user != null && user.contains("\\")) {
			domain = user.substring(0, user.indexOf('\\'));
			user = user.substring(user.indexOf('\\') + 1);
		} else if (user != null && user.contains("@")) {
			domain = user.substring(user.indexOf('@') + 1);
			user = user.substring(0, user.indexOf('@'));
		}

		String workstation;
		try {
			workstation = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			workstation = "localhost";
		}

		WebClient browser = new WebClient();
		DefaultCredentialsProvider cp = new DefaultCredentialsProvider();
		cp.addNTLMCredentials(user, password, host, port, workstation, domain);
		browser.setCredentialsProvider(cp);

		try {
			Page page = browser.getPage(url);
			WebResponse resp = page.getWebResponse();
			LOG.debug("Status code: " + resp.getStatusCode());
			if (resp.getStatusCode() == 401) {
				throw new SSOException("NTLM authentication failed for " + username + ": " + resp.getStatusMessage());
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

/*
 * An HtmlUnit browser that identifies itself with a user agent built from the local OS, locale and
 * build, and that runs on the project's own WebConnection. The constructor copies that
 * connection's cookies into HtmlUnit and reuses its credentials, so page loads and direct
 * HttpClient calls share one session. setCredentialsProvider keeps both sides in step.
 */
package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WaitingRefreshHandler;
import com.gargoylesoftware.htmlunit.util.Cookie;
import com.lannobex.portalspy.framework.Constants;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;

public class WebClient extends com.gargoylesoftware.htmlunit.WebClient implements Serializable {

	private static final Log LOG = LogFactory.getLog(WebClient.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The clone lets the user agent be changed without altering HtmlUnit's shared FIREFOX_38
	 * instance.
	 */
	static final BrowserVersion BROWSER_VERSION = BrowserVersion.FIREFOX_38.clone();

	static {
		String build = Constants.getBuild();
		BROWSER_VERSION
				.setUserAgent("Mozilla/5.0 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "; " + Locale.getDefault() + ") Siterise/" + build
						+ " Gecko/20100101 Firefox/24.0");
	}

	public WebClient() {
		this(null);
	}

	public WebClient(WebConnection con) {
		super(BROWSER_VERSION);
		if (con == null)
			con = new com.lannobex.portalspy.browser.WebConnection(this, null);
		setWebConnection(con);

		// sync HttpClient cookies to HtmlUnit cookies
		CookieStore cs = con.getCookieStore();
		if (cs != null) {
			com.gargoylesoftware.htmlunit.CookieManager cm = getCookieManager();
			// Copies the cookies already in the HttpClient store, such as a login session, so
			// HtmlUnit's cookie manager sends them too.
			Cookie.fromHttpClient(cs.getCookies()).forEach(cm::addCookie);
		}
		init();
	}

	private void init() {
		// Page refreshes are waited for, at most 3 seconds each.
		setRefreshHandler(new WaitingRefreshHandler(3));
		getOptions().setThrowExceptionOnScriptError(false);
		// Failing status codes come back as normal pages, so callers must check getStatusCode
		// themselves.
		getOptions().setThrowExceptionOnFailingStatusCode(false);

		try {
			NetworkConfig nc = NetworkConfig.load();
			if (getBrowserConnection().getCredentialsProvider() != null) {
				// a browser on a logged in connection keeps its credentials
				setCredentialsProvider(getBrowserConnection().getCredentialsProvider());
			} else if (nc.getProxyType() != NetworkConfig.ProxyType.NONE) {
				// Reached only when the connection has no credentials and a proxy is configured.
				setCredentialsProvider(new SystemDefaultCredentialsProvider());
			}
		} catch (Exception e) {
			// If the network configuration can't be loaded, the failure is only logged and no
			// credentials provider is set.
			LOG.warn(e);
		}
	}

	public WebConnection getBrowserConnection() {
		return (WebConnection) getWebConnection();
	}

	// also pass the credentials on to the HttpClient connection
	@Override
	public void setCredentialsProvider(CredentialsProvider credsProvider) {
		super.setCredentialsProvider(credsProvider);
		this.getBrowserConnection().setCredentialsProvider(credsProvider);
	}

	public static String getUserAgent() {
		return BROWSER_VERSION.getUserAgent();
	}

	/**
	 * Prints the user agent, the locale and the OS-related system properties, then the user-agent
	 * string built again in the static block's format.
	 */
	public static void main(String[] args) throws Exception {

		System.out.println(getUserAgent());
		System.out.println(Locale.getDefault());
		for (Map.Entry entry : System.getProperties().entrySet()) {
			if (((String) entry.getKey()).contains("os"))
				System.out.println(entry.getKey() + ": " + entry.getValue());
		}

		System.out
				.println("Mozilla/5.0 (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "; " + Locale.getDefault() + ") Siterise/"
						+ Constants.getBuild() + " Gecko/20100101 Firefox/24.0");
	}

}

/*
 * An HtmlUnit HTTP connection whose HttpClient builder carries a given cookie store, optional
 * credentials, the JVM's proxy and system properties, fixed timeouts and a lax-domain cookie
 * policy. Every call to getHttpClientBuilder reapplies these, so the builders HtmlUnit creates for
 * other threads get them too. getHttpClient() builds a fresh client from that builder.
 * buildHttpClient() applies the same defaults to a standalone client that may use Windows
 * authentication.
 */
package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.HttpWebConnection;

import java.net.ProxySelector;

import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.impl.cookie.NetscapeDraftSpecProvider;
import org.apache.http.impl.cookie.RFC2109SpecProvider;
import org.apache.http.impl.cookie.RFC2965SpecProvider;

public class WebConnection extends HttpWebConnection {

	/**
	 * Milliseconds, as RequestConfig expects: 10 s to connect and 150 s of socket inactivity.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 150000;
	/**
	 * The name under which the lax-domain spec is registered and then selected for every request.
	 */
	private static final String HACKED_COOKIE_POLICY = "mine";

	// "default" and the hacked policy use a lax-domain cookie spec
	// to avoid "Cookie rejected: domain must start with a dot"
	private static final RegistryBuilder<CookieSpecProvider> COOKIESPECBUILDER = RegistryBuilder.<CookieSpecProvider> create().register("best-match", new BestMatchSpecFactory())
			.register("standard", new RFC2965SpecProvider()).register("compatibility", new BrowserCompatSpecFactory())
			.register("netscape", new NetscapeDraftSpecProvider()).register("ignoreCookies", new IgnoreSpecProvider()).register("rfc2109", new RFC2109SpecProvider())
			.register("rfc2965", new RFC2965SpecProvider())
			.register("default", (CookieSpecProvider) context -> new LaxDomainCookieSpec(WebClient.BROWSER_VERSION)).register(HACKED_COOKIE_POLICY, (CookieSpecProvider) context -> new LaxDomainCookieSpec(WebClient.BROWSER_VERSION));

	private CookieStore cookieStore;
	// HtmlUnit keeps a client builder per thread: the credentials go to each, like the cookie store
	private CredentialsProvider credsProvider;

	public WebConnection(WebClient browser, CookieStore cookieStore) {
		super(browser);
		// WebConnection objects MUST have a cookie store
		this.cookieStore = (cookieStore != null) ? cookieStore : new BasicCookieStore();

		// force lazy initialization of HttpClientBuilder
		getHttpClientBuilder();

	}

	public void setCredentialsProvider(CredentialsProvider credsProvider) {
		this.credsProvider = credsProvider;
		// Also set on the current builder at once, because getHttpClientBuilder only reapplies the
		// field on its next call.
		getHttpClientBuilder().setDefaultCredentialsProvider(credsProvider);
	}

	public CredentialsProvider getCredentialsProvider() {
		return credsProvider;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public CloseableHttpClient getHttpClient() {
		// Each call builds a separate client from the builder, with whatever cookie store and
		// credentials are set at that moment.
		return getHttpClientBuilder().build();
	}

	@Override
	protected HttpClientBuilder getHttpClientBuilder() {
		HttpClientBuilder builder = super.getHttpClientBuilder();
		builder.setDefaultCookieStore(cookieStore);
		if (credsProvider != null)
			builder.setDefaultCredentialsProvider(credsProvider);
		// Runs on every call, so the cookie-spec registry and request config are rebuilt each
		// time.
		setConnectionDefaults(builder);
		return builder;
	}

	private static void setConnectionDefaults(HttpClientBuilder builder) {
		// use the JVM's proxy settings
		builder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));

		builder.setDefaultCookieSpecRegistry(COOKIESPECBUILDER.build());

		// Selecting the policy registered above makes requests use LaxDomainCookieSpec rather than
		// the stricter standard specs.
		RequestConfig requestConfig = RequestConfig.custom().setCookieSpec(HACKED_COOKIE_POLICY).setSocketTimeout(SOCKET_TIMEOUT).setConnectTimeout(CONNECTION_TIMEOUT).build();

		builder.setDefaultRequestConfig(requestConfig);
		builder.setUserAgent(WebClient.getUserAgent());

		// send jvm properties
		builder.useSystemProperties();

	}

	public static CloseableHttpClient buildHttpClient() {

		boolean tryNTLM = false;
		try {
			// Windows authentication is only tried when the platform supports it and the network
			// configuration uses the system proxy.
			tryNTLM = (WinHttpClients.isWinAuthAvailable() && NetworkConfig.load().getProxyType() == NetworkConfig.ProxyType.SYSTEM);
		} catch (Exception e) {
			// fall back to a plain HttpClient
		}

		// Both builders get the same defaults; the WinHttpClients builder adds Windows
		// authentication schemes.
		HttpClientBuilder builder = tryNTLM ? WinHttpClients.custom() : HttpClientBuilder.create();
		setConnectionDefaults(builder);
		return builder.build();
	}

}

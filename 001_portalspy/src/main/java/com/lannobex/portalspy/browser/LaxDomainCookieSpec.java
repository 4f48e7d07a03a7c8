package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.httpclient.HtmlUnitBrowserCompatCookieSpec;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;

/**
 * The browser-compatible cookie spec of HtmlUnit, except that a cookie whose domain attribute does not start
 * with a dot (or is otherwise not RFC conform) is still accepted when the server's host lies in that domain,
 * as browsers do. Avoids "Cookie rejected: ... domain must start with a dot".
 */
public class LaxDomainCookieSpec extends HtmlUnitBrowserCompatCookieSpec {

	private static final Log LOG = LogFactory.getLog(LaxDomainCookieSpec.class);

	public LaxDomainCookieSpec(BrowserVersion browserVersion) {
		super(browserVersion);
	}

	@Override
	public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
		try {
			super.validate(cookie, origin);
		} catch (MalformedCookieException mce) {
			String domain = cookie.getDomain();
			if (domain == null || !domainMatches(domain, origin.getHost())) {
				throw mce;
			}
			LOG.debug("Accepting cookie the strict spec rejects: " + mce.getMessage());
		}
	}

	private static boolean domainMatches(String domain, String host) {
		String d = domain.toLowerCase(Locale.ROOT);
		String h = host.toLowerCase(Locale.ROOT);
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		return h.equals(d) || h.endsWith("." + d);
	}
}

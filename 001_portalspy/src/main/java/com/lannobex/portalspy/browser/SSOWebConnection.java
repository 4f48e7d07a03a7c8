package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SSOConnection for a single sign-on server with an HTML login form: the login page is loaded,
 * the named form filled in (user, password and any extra fields) and submitted; the session cookies
 * it yields stay with the returned connection.
 */
public class SSOWebConnection implements SSOConnection {

	private static final Log LOG = LogFactory.getLog(SSOWebConnection.class);

	private final String url;
	private final String formName;
	private final String userField;
	private final String passwordField;
	private final boolean enableJavascript;
	private final Map<String, String> extraParams;

	/**
	 * Checks that the login page can be loaded and holds the login form.
	 *
	 * @param url              the login page
	 * @param formName         the name (or id) of the login form; null for the page's first form
	 * @param userField        the name of the user name field
	 * @param passwordField    the name of the password field
	 * @param enableJavascript whether to run the page's scripts
	 * @param extraParams      further fields to set before submitting
	 * @throws SSOException if the page can't be loaded or has no such form
	 */
	public SSOWebConnection(String url, String formName, String userField, String passwordField, boolean enableJavascript,
			Map<String, String> extraParams) throws SSOException {
		this.url = url;
		this.formName = formName;
		this.userField = userField;
		this.passwordField = passwordField;
		this.enableJavascript = enableJavascript;
		this.extraParams = extraParams;
		findForm(loadLoginPage(newBrowser()));
	}

	private WebClient newBrowser() {
		WebClient browser = new WebClient();
		browser.getOptions().setJavaScriptEnabled(enableJavascript);
		return browser;
	}

	private HtmlPage loadLoginPage(WebClient browser) throws SSOException {
		Page page;
		try {
			page = browser.getPage(url);
		} catch (Exception e) {
			LOG.error("Could not retrieve login page " + url, e);
			throw new SSOException(e);
		}
		if (!(page instanceof HtmlPage)) {
			throw new SSOException("Login page " + url + " is not HTML: " + page.getWebResponse().getContentType());
		}
		return (HtmlPage) page;
	}

	private HtmlForm findForm(HtmlPage page) throws SSOException {
		List<HtmlForm> forms = page.getForms();
		if (formName == null || formName.length() == 0) {
			if (!forms.isEmpty()) {
				return forms.get(0);
			}
		} else {
			for (HtmlForm form : forms) {
				if (formName.equals(form.getNameAttribute()) || formName.equals(form.getId())) {
					return form;
				}
			}
		}
		throw new SSOException("Login form " + formName + " not found at " + url);
	}

	@Override
	public WebConnection login(String username, String password) throws SSOException {
		WebClient browser = newBrowser();
		HtmlForm form = findForm(loadLoginPage(browser));
		try {
			form.getInputByName(userField).setValueAttribute(username);
			form.getInputByName(passwordField).setValueAttribute(password);
			if (extraParams != null) {
				for (Map.Entry<String, String> param : extraParams.entrySet()) {
					List<HtmlInput> inputs = form.getInputsByName(param.getKey());
					if (inputs.isEmpty()) {
						HtmlInput hidden = (HtmlInput) form.getPage().createElement("input");
						hidden.setAttribute("name", param.getKey());
						form.appendChild(hidden);
						inputs = form.getInputsByName(param.getKey());
					}
					for (HtmlInput input : inputs) {
						input.setValueAttribute(param.getValue());
					}
				}
			}

			HtmlElement submit = null;
			for (HtmlElement e : form.getHtmlElementDescendants()) {
				if (e instanceof HtmlSubmitInput || ("button".equals(e.getTagName()) && !"button".equals(e.getAttribute("type"))
						&& !"reset".equals(e.getAttribute("type")))) {
					submit = e;
					break;
				}
			}
			Page result;
			if (submit != null) {
				result = submit.click();
			} else {
				// a form without submit button is sent as pressing enter in a browser would send it
				result = browser.getPage(form.getWebRequest(null));
			}
			int status = result.getWebResponse().getStatusCode();
			LOG.debug("SSO login response: " + status + " " + result.getUrl());
			if (status >= 400) {
				throw new SSOException("SSO login failed: " + status + " " + result.getWebResponse().getStatusMessage());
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

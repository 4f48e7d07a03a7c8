/*
 * Drives a portal server over HTTP as a scripted browser. The constructor checks and trims the URL
 * and, when given a username, logs in either through an SSOConnection or through the console login
 * form, keeping the result in browserCon for every later request. adapterUpToDate probes the web
 * service page and may switch useLegacyWebServiceURL. versionSupported reads and caches the server
 * version. uploadAdapter and installAdapter push and deploy the adapter CAR, and authCheck reads a
 * numeric authorization code. A sync token captured at login, when present, is appended as the
 * first query parameter of the service, deploy, legacy-upgrade and console upload URLs.
 */
package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlFileInput;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.util.NameValuePair;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.lannobex.portalspy.adapter.shared.static015.WSConstants;
import com.lannobex.portalspy.framework.DirUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

public class PortalConnection extends Connection {
	/**
	 * Base URL with at most one trailing slash removed; every request path is built by appending
	 * to it.
	 */
	protected String			portalURL;
	/**
	 * Taken from the post-login redirect URL; stays null when that URL has no sync-token marker,
	 * and is never overwritten once set.
	 */
	protected String			token;
	/**
	 * A negative value means the version has not been read yet; versionSupported fills it on its
	 * first call and reuses it afterwards.
	 */
	protected double			portalVersion			= -1;
	/**
	 * Chooses the legacy servlet path in getWebServiceURL; adapterUpToDate sets it after a non-200
	 * probe and clears it when no service answers.
	 */
	protected boolean 			useLegacyWebServiceURL 	= false;
	
	
	protected static final String UPLOAD_COMP_URI 		= "/console/c_id.c_import_components/d_id.d_import_components_upload/" + 
																"flg_rstlstst.1/";
	/**
	 * Matches an HTML comment holding a name, a version and trailing text; for a version part of
	 * 7.4.2, group 3 is 7.4.2 and group 4 is 7.4, the value versionSupported parses.
	 */
	protected static final Pattern VERSION_REGEX 		= Pattern.compile("<!-- ((Vignette[a-zA-Z\\s]+) ((\\d\\.\\d)[\\.\\d]*) (.*)) -->");
	/**
	 * Threshold for adapterUpToDate: a remote adapter version at or below this value, and older
	 * than the local one, is classed LEGACY.
	 */
	protected static final double LEGACY_VERSION 		= 71.02;
    /**
     * Remote versions above LEGACY_VERSION, up to and including this value, are classed STATIC
     * when they are older than the local version.
     */
    protected static final double STATIC_VERSION 		= 89.98;
	protected static final String DEPLOY_UPDATE_PARAM 	= "deployUpdate";
	
	private static final Log LOG 		= LogFactory.getLog(PortalConnection.class);
	/**
	 * Static, so the extracted adapter file is resolved once and then shared by every instance.
	 */
	private static File adapterCar;
	private static final String LEGACY_SERVLET_PATH	= "/binary/com.lannobex.portalspy.adapter."
			+ "server.fixed006.ServletProxy";
	
	/**
	 * Stays -1 until authCheck parses a reply; a non-200 or non-numeric reply leaves the previous
	 * value in place.
	 */
	private int		authCode		= -1;

    /**
	 * Creates a PortalConnection object for the Portal instance at the given URL,
	 * without authentication.
	 * 
	 * @param url		The Portal URL to connect to.
	 * @throws 			RemoteException If the connection string passed in seems clearly bad
	 */
	public PortalConnection(String url) throws RemoteException {
		// Passing a null username skips login, so browserCon keeps whatever super() gave it.
		this(url, null, null, null, null);
	}
	
	/**
	 * Creates a PortalConnection object for the Portal instance at the given URL. 
	 * If a non-null username is given, the client will also attempt to authenticate 
	 * against the Portal instance using the new username and password.
	 * 
	 * @param url		The Portal URL to connect to.
	 * @param username	The Portal server username used for authentication.
	 * @param password	The password to authenticate the given username.
	 * @param realmID	The realm ID in which the username is valid.
	 * @param ssoCon	The SSOConnection object for the SSO instance, if any, that the 
	 * 					given credentials are valid for
	 * @throws 			RemoteException If the username and password can not be
	 * 					authenticated.
	 */
	public PortalConnection(String url, String username, String password, String realmID, SSOConnection ssoCon) throws RemoteException {
		super();
		
		// Rejects null and strings under seven characters before the URL parse below is attempted.
		if (url == null || url.length() < 7) {
			throw new RemoteException("Invalid Portal URL: " + url);
		}
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		
		try {
			// The URL object is built only to validate the string and is then discarded.
			new URL(url);
		}
		catch (MalformedURLException mue) {
			throw new RemoteException("Invalid Portal URL: " + url);
		}
		
		this.portalURL = url;
		
		// With no username the constructor makes no request at all.
		if (username != null) {
			LOG.debug("Attempting connection to " + portalURL + " as username " + username);
			if (ssoCon != null) {
				try {
					this.browserCon = ssoCon.login(username, password);
				} catch (SSOException se) {
					// SSO failures are logged and rethrown wrapped in RemoteException, so callers
					// see one exception type for both login paths.
					LOG.error(se);
					throw new RemoteException(se);
				}
			}
			else {
				this.browserCon = login(username, password, realmID);
			}
		}	
	}
	
	public int getAuthCode() throws RemoteException {
		return authCode;
	}
	
	public void authCheck() throws RemoteException {
		String requestPath = getWebServiceURL();
		// Chooses the separator by whether the token already started a query, e.g.
		// ...webservice.jsp?.vgn-admin-sync-token=abc&authcheck=true.
		requestPath += requestPath.contains("?") ? "&authcheck=true" : "?authcheck=true";
		WebClient browser = new WebClient(browserCon);
		Page page = null;
		
		try {
			page = browser.getPage(requestPath);
		}
		catch (Exception e) {
			LOG.error("Could not retrieve auth check at " + requestPath);
			throw new RemoteException(e);
		}
		
		WebResponse response = page.getWebResponse();
		
		// A non-200 reply is only logged; authCode keeps its previous value.
		if (response.getStatusCode() != 200) {
			LOG.error("Authorization response status: " + response.getStatusCode() 
					+ " | " + response.getStatusMessage());
		}
		else {
			String responseHTML = response.getContentAsString();
			
			try {
				// The whole body must parse as an integer; any surrounding whitespace makes
				// parseInt throw, which is logged and not rethrown.
				authCode = Integer.parseInt(responseHTML);
			}
			catch (NumberFormatException nfe) {
				LOG.error("Invalid authorization response: " + responseHTML, nfe);
			}
		}
		
		// Only logs; it never throws, so callers must read getAuthCode to act on the result.
		if (authCode != WSConstants.ADMIN_USER) {
			String error = (authCode == WSConstants.NO_USER) ? "Not a user." 
					: "User does not have server administrator privileges.";
			LOG.error(error);
		}
	}
	
	/**
	 * Starts a fresh WebClient with no prior connection, then returns that client's connection for
	 * later WebClient instances to build on.
	 */
	private WebConnection login(String username, String password, String realmID) throws RemoteException {		
		String requestPath = portalURL + "/console";	
		WebClient browser = new WebClient();
		Page page = null;
		
		try {
			page = browser.getPage(requestPath);
		}
		catch (Exception e) {
			LOG.error("Could not retrieve login page for " + requestPath);
			throw new RemoteException(e);
		}	

		LOG.debug("Retrieved login page");

		HtmlForm loginForm	= null;
		HtmlPage htmlPage	= null;
		
		// A missing login form is not an error: the page is kept as is on the assumption that a
		// session already exists. A page that is not HTML fails the cast and is rethrown as
		// RemoteException.
		try {
			htmlPage = (HtmlPage) page;
			loginForm = htmlPage.getFormByName("login_form");
		}
		catch (ElementNotFoundException enfe) {
			LOG.warn("Not presented with login form, may have logged in previously.");
		}
		catch (Exception e) {
			LOG.error("Could not retrieve valid login page for " + requestPath);
			throw new RemoteException(e);
		}	
		
		if (loginForm != null) {			
			HtmlInput usernameField, passwordField;

			usernameField = (HtmlInput)htmlPage.getElementById("username");
			passwordField = (HtmlInput)htmlPage.getElementById("password");
	
			usernameField.setValueAttribute(username);
			passwordField.setValueAttribute(password);
			
			// The realm select is touched only when a realm ID is given; otherwise the form's own
			// default is submitted.
			if (realmID != null) {
				HtmlSelect realmSelect = loginForm.getSelectByName("realm");
				realmSelect.setSelectedAttribute(realmID, true);
			}	
			
			Object o = null;
			
			// Looks up the button by input name first and falls back to an element id; o stays
			// null when neither lookup finds it.
			try {
				o = loginForm.getInputByName("vign-login-button");
			}
			catch (ElementNotFoundException enfe) {
				try {
					o = htmlPage.getElementById("login-button");
				}
				catch (ElementNotFoundException enfe2) {
				}
			}
			
			if (o == null) {
				throw new RemoteException("Could not locate portal login button.");
			}
			
			try {
				page = ((DomElement) o).click();
			}
			catch (Exception e) {
				LOG.error("Could not submit login form");
				throw new RemoteException(e);
			}
			
			LOG.debug("Posted login credentials.");
		}
	
		WebResponse response = page.getWebResponse();
		String responseURL = response.getWebRequest().getUrl().toString();
		
		// Landing back on a login URL after the submit counts as failed authentication. The
		// message comes from the epi-error divs and is null when the page has none.
		if (responseURL.contains("d_id.d_login")) {
			String body = response.getContentAsString();
			String errorMessage = "";
			
			try {
				errorMessage = parseErrorHTML(body);
			}
			catch (IOException ioe) {
				LOG.error(ioe);
				errorMessage = ioe.getMessage();
			}
			
			LOG.error("Authentication failed.");
			LOG.error("Response body: " + body);
			LOG.error("Error message: " + errorMessage);
			throw new RemoteException(errorMessage);
		}
		else if (responseURL.contains(".vgn-admin-sync-token") && token == null) {
			// Takes everything after the marker plus one separator character to the end of the
			// URL, e.g. ...sync-token=abc gives abc.
			token = responseURL.substring(responseURL.indexOf(".vgn-admin-sync-token") + 
					".vgn-admin-sync-token".length() + 1);
		}
		
		LOG.debug("Authenticated.");
	
		for (NameValuePair nvp : response.getResponseHeaders()) {
			LOG.debug("HTTP Header: " + nvp);
		}
		
		return browser.getBrowserConnection();
	}

	public void uploadComponent(File car) throws RemoteException {
		// Always tries chunked transfer first; the private overload may fall back once to an
		// unchunked post.
		uploadComponent(car, true);
	}
	
	private void uploadComponent(File car, boolean chunk) throws RemoteException {
		LOG.debug("Attempting car upload");
		
        // Posts the raw CAR bytes to the web service URL through the HttpClient behind browserCon,
        // not through a WebClient page.
        HttpPost post = new HttpPost(getWebServiceURL());
        
        FileEntity fe = new FileEntity(car, ContentType.APPLICATION_OCTET_STREAM);
        
        post.setEntity(fe);
        
        // Chunking applies only to files over 100000 bytes, and only on the first attempt.
        if (car.length() > 100000L && chunk) {
        	fe.setChunked(true);
        }

        try (CloseableHttpResponse resp = browserCon.getHttpClient().execute(post)) {
        	HttpEntity respEntity = resp.getEntity();
        	int result = resp.getStatusLine().getStatusCode();
        	String response = EntityUtils.toString(respEntity);
        	
        	// Maps status codes to exception types. 409 becomes PortalVersionConflictException. A
        	// 500 whose body names the associated-site problem becomes
        	// PortalAssociatedSiteException. Any other 500 becomes RemoteException carrying the
        	// body, and all other non-200 codes become RemoteException with the status line.
        	if (result != 200) {
        		if (result == 409) {
        			LOG.error("Response status code: " + result);
        			LOG.error("Response body: " + response);
        			throw new PortalVersionConflictException(response);
        		}
        		else if (result == 500) {
        			LOG.error("Response status code: " + result);
        			LOG.error("Response body: " + response);
        			
        			if (response.contains("associated site for the menu item")) {
        				throw new PortalAssociatedSiteException(response);
    				}
        			else {
            			throw new RemoteException(response);
        			}
        		}
        		else {
        			LOG.error(resp.getStatusLine());
        			LOG.error("Response body: " + response);
        			throw new RemoteException(resp.getStatusLine().toString());
        		}
        	}
        	else {
               	LOG.debug("Response status code: " + result);
               	LOG.debug("Response body: " + response);
        	}
		}
        catch (ClientProtocolException prote) { // retry once without chunking
        	// The retry passes false, so the recursion stops after one repeat; the flag, not
        	// whether chunking was applied, decides, so a small file is also posted a second time.
        	if (!chunk) {
        		LOG.error(prote);
        		throw new RemoteException(prote);
        	}
        	else {
        		uploadComponent(car, false);
        	}
        }
        catch (IOException ioe) {
        	LOG.error(ioe);
        	throw new RemoteException(ioe);
        }     
	}
	
	/**
	 * Drives the console import page in three steps: load it, set the file and click upload, then
	 * click upload again on the confirmation form. The component_body frame is re-read after each
	 * click because the forms live inside it.
	 */
	private void uploadToServerConsole(File carFile) throws RemoteException {
		LOG.debug("Attempting upload of component CAR file " + carFile);
		
		String requestPath = portalURL + UPLOAD_COMP_URI;
		
		if (token != null) {
			// UPLOAD_COMP_URI carries no query string, so the token always starts one here.
			requestPath += "?.vgn-admin-sync-token=" + token;
		}
		
		WebClient browser = new WebClient(browserCon);
		HtmlPage page = null;
		WebResponse response = null;
			
		try {
			page = (HtmlPage)browser.getPage(requestPath);
			page = (HtmlPage)page.getFrameByName("component_body").getEnclosedPage();
		}	
		catch (Exception e) {
			LOG.error("Could not retrieve component upload page at " + requestPath);
			
			// A non-null page means the outer page loaded but its frame lookup failed, so that
			// page's content is logged for diagnosis.
			if (page != null) {
				WebResponse wr = page.getWebResponse();
				
				LOG.error("Page URL: " + wr.getWebRequest().getUrl());
				LOG.error("Page response: " + wr.getContentAsString());
			}
			
			throw new RemoteException(e);
		}
		
		HtmlForm uploadForm;
		HtmlFileInput fileInput;
		HtmlInput submit;
		
		LOG.debug("Uploading car...");
		uploadForm = page.getFormByName("updateForm");
		fileInput = (HtmlFileInput)uploadForm.getInputByName("file");

		submit = uploadForm.getInputByName("upload");
		
		try {
			// The file input takes the canonical path of the local file.
			fileInput.setValueAttribute(carFile.getCanonicalPath());
			page = (HtmlPage)submit.click();
			page = (HtmlPage)page.getFrameByName("component_body").getEnclosedPage();
		}
		catch (Exception e) {
			LOG.error("Could not retrieve CAR upload confirmation", e);
			throw new RemoteException(e);
		}
		
		LOG.debug("Confirming car...");
		uploadForm = page.getFormByName("updateForm");
		submit = uploadForm.getInputByName("upload");
		String errorMessage = null;
		
		try {
			page = (HtmlPage)submit.click();
			response = page.getWebResponse();
						
			// A non-200 reply becomes the error message. On 200, epi-error text in the frame is
			// the error, and a null result means the upload succeeded.
			if (response.getStatusCode() != 200) {
				errorMessage = response.getStatusCode() + " | " + response.getStatusMessage();
				LOG.warn("Response status: " + errorMessage);
				LOG.warn("Response HTML: " + response.getContentAsString());
			}
			else {
				page = (HtmlPage)page.getFrameByName("component_body").getEnclosedPage();
				errorMessage = parseErrorHTML(page.getWebResponse().getContentAsString());
			}
		}
		catch (ElementNotFoundException enfe) {
			// Reached when the component_body frame is missing from the summary page; its source
			// is logged before rethrowing.
			LOG.debug("<component_body> frame not found. Page source: " + page.getWebResponse().getContentAsString());
			throw new RemoteException(enfe);
		}
		catch (Exception e) {
			LOG.error("Could not retrieve CAR upload summary", e);
			throw new RemoteException(e);
		}
		
		LOG.debug("Car uploaded.");
		
		if (errorMessage != null) {
			LOG.error(errorMessage);
			throw new RemoteException(errorMessage);
		}
		else {
			LOG.debug("Component CAR upload succeeded.");
		}
	}
	
	public void legacyUpgradeAdapter(File legacyUpgradeCar) throws RemoteException {
        // Sends a multipart post with the CAR as the adapter part and the local adapter version as
        // text, e.g. 90.5, through getHttpClient.
        HttpPost post = new HttpPost(getLegacyUpgradeURL());

        MultipartEntityBuilder mpb = MultipartEntityBuilder.create();
        mpb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        mpb.addBinaryBody("adapter", legacyUpgradeCar);
        String adapterVersion = new Double(VersionInfo.getAdapterVersion()).toString();
        mpb.addTextBody("version", adapterVersion);
        post.setEntity(mpb.build());

        // Every failure, including the non-200 RemoteException thrown inside the try, leaves
        // through the catch as a RemoteException.
        try (CloseableHttpResponse response = getHttpClient().execute(post)) {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RemoteException(response.getStatusLine().toString());
			}
		}
        catch (Exception e) {
			throw new RemoteException(e);
		} 
	}

	@Override
	public void uploadAdapter() throws RemoteException {
		// On the first call in the JVM, the adapter resource named by VersionInfo is copied from
		// the classpath into the adapter directory. An existing file of that name is reused as is,
		// and the result is cached in the static field.
		if (adapterCar == null) {
			try {
				String adapterPath = VersionInfo.getAdapterPath();
				String adapterFilename = FileUtils.getFileName(adapterPath);
				File targetFile = new File(DirUtils.getAdapterDir() + File.separator + adapterFilename);
				
				if (!targetFile.exists()) {
					FileUtils.streamToFile(this.getClass().getClassLoader().getResourceAsStream(adapterPath), targetFile);
				}
				
				adapterCar = targetFile;
			} catch (IOException ioe) {
				LOG.error(ioe);
				throw new RemoteException(ioe);
			}
		}
		
		uploadToServerConsole(adapterCar);
	}
	
	public void installAdapter() throws RemoteException {
		installAdapter(false);
	}
	
	public void installAdapter(boolean deployUpdate) throws RemoteException {
		// Builds e.g. .../deploy.jsp?adapterver=90.1&deployUpdate=true when there is no token and
		// deployUpdate is set.
		String deployPath = getDeployURL();
		deployPath += deployPath.contains("?") ? "&" : "?";
		deployPath += "adapterver=" + VersionInfo.getAdapterVersion();
		
		if (deployUpdate) {
			deployPath += "&" + DEPLOY_UPDATE_PARAM + "=true";
		}
		
		WebClient browser = new WebClient(browserCon);
		Page page;	
		
		try {
			page = browser.getPage(deployPath);
			LOG.debug("Deployment page URI: " + deployPath);

			WebResponse response = page.getWebResponse();
					
			if (response.getStatusCode() != 200) {
				String errorMessage = response.getStatusCode() + " | " + response.getStatusMessage();
				LOG.error("Response status: " + errorMessage);
				throw new RemoteException(errorMessage);
			}
				
			String responseHTML = response.getContentAsString();
			LOG.debug("Deployment page response:\n" + responseHTML);
			
			// Any occurrence of ERROR in the reply body counts as a failed deployment, even with
			// status 200.
			if (responseHTML.indexOf("ERROR") != -1) {
				throw new RemoteException("Error with Portal Spy webservice deployment.");
			}
		} catch (RemoteException pe) {
			throw pe;
		} catch (Exception e) {
			LOG.error("Could not retrieve deployment confirmation page.", e);
			throw new RemoteException(e);
		}
		
		LOG.debug("Retrieved deployment confirmation page.");
	}
	
	@Override
	public String getWebServiceURL() {
		// The token is added as the first query parameter, so callers appending parameters must
		// check for an existing ?.
		String retval = useLegacyWebServiceURL ? portalURL + LEGACY_SERVLET_PATH : portalURL + "/portalspy/webservice.jsp";
		
		if (token != null) {
			retval += "?.vgn-admin-sync-token=" + token;
		}
		
		return retval;
	}
	
	public void setUseLegacyWebServiceURL(boolean useLegacyWebServiceURL) {
		this.useLegacyWebServiceURL = useLegacyWebServiceURL;
	}
	
	@Override
	public String getDisplayURL() {
		return portalURL + "/portalspy/console.jsp";
	}
	
	protected String getDeployURL() {
		String retval = portalURL + "/portalspy/deploy.jsp";
		
		if (token != null) {
			retval += "?.vgn-admin-sync-token=" + token;
		}
		
		return retval;
	}
	
	protected String getLegacyUpgradeURL() {
		String retval = portalURL + "/portalspy/legacyupgrade.jsp";
		
		if (token != null) {
			retval += "?.vgn-admin-sync-token=" + token;
		}
		
		return retval;
	}
	
	@Override
	public AdapterStatus adapterUpToDate() {		
		// Stays MISSING unless a 200 reply with a text/xml content type is parsed.
		AdapterStatus retval = AdapterStatus.MISSING;
		double localver = VersionInfo.getAdapterVersion();
		double remotever = -1;
		String requestPath = getWebServiceURL();

		WebClient browser = new WebClient(browserCon);
		Page page;
		
		try {
			page = browser.getPage(requestPath);
			LOG.debug("Servlet URI: " + requestPath);
			WebResponse response = page.getWebResponse();		
			int status = response.getStatusCode();
			LOG.debug("Servlet response status code: " + status);
			
			// Any non-200 from the standard path switches to the legacy servlet and retries once;
			// the flag stays set on success, so later calls keep using the legacy path.
			if (status != 200) { // check for legacy servlet
				useLegacyWebServiceURL = true;
				requestPath = getWebServiceURL();
				
				page = browser.getPage(requestPath);
				response = page.getWebResponse();
				status = response.getStatusCode();				
			}
			
			if (status == 200 && response.getContentType().contains("text/xml")) {
				PingResponse ppr = new PingResponse(new StringReader(response.getContentAsString()));
				remotever = ppr.getAdapterVer();
				
				// Example: local 95.0, remote 80.0 is neither at least 95.0 nor at most 71.02, but
				// is at most 89.98, so the result is STATIC; remote 71.02 gives LEGACY.
				if (remotever >= localver) {
					retval = AdapterStatus.UPTODATE;
					LOG.debug("adapter up-to-date");
				}
				else if (remotever <= LEGACY_VERSION) {
					retval = AdapterStatus.LEGACY;
					LOG.debug("legacy update");
				}
                else if (remotever <= STATIC_VERSION) {
                    retval = AdapterStatus.STATIC;
                    LOG.debug("static update");
                }
				else {
					retval = AdapterStatus.OUTOFDATE;
					LOG.debug("adapter out-of-date");
				}
			}
			else {
				// Clearing the flag here and in the catch returns later calls to the standard
				// service path.
				useLegacyWebServiceURL = false;
				LOG.debug("Servlet not detected.");
				
				String content = response.getContentAsString();
				LOG.debug("Servlet response: " + content);
				LOG.warn(response.getStatusCode() + ": " + response.getStatusMessage());
			}
		} catch (Exception e) {
			useLegacyWebServiceURL = false;
			LOG.warn("Could not determine remote adapter version.", e);
		} 
		
		return retval;
	}
	
	@Override
	public boolean versionSupported() {
		if (portalVersion < 0) {
			// Set before the request so that a failed or unmatched read leaves 7.1, which passes
			// the check below, and the cached value stops later calls from retrying.
			portalVersion = 7.1; // for legacy deployments where the version page can't be read
			
			String requestPath = portalURL + "/system/";
			WebClient browser = new WebClient(browserCon);
			
			String pageResponse = "";
			
			try {
				Page page = browser.getPage(requestPath);
				LOG.debug("Version page URI: " + requestPath);
				pageResponse = page.getWebResponse().getContentAsString();
				Matcher m = VERSION_REGEX.matcher(pageResponse);
				
				if (m.find()) {
					String portalVersionInfo = m.group(1);
					// Group 4 is always a digit, a dot and a digit, e.g. 7.4, so the parse
					// succeeds; 7.4 is at least 7.1 and is supported.
					portalVersion = Double.valueOf(m.group(4));
					LOG.debug("Found version info: " + portalVersionInfo);
					LOG.debug("Found version: " + portalVersion);
				}
				else {
					LOG.warn("Could not retrieve version info. Page response: " + pageResponse);
				}
			} catch (IOException ioe) {
				LOG.warn("Could not retrieve version info. Page response: " + pageResponse, ioe);
			} 
		}
		
		return (portalVersion >= 7.1);
	}
	
	/**
	 * Runs the Swing HTML parser with PortalErrorParser as callback, ignoring charset directives;
	 * the result is null when the page has no epi-error divs.
	 */
	protected String parseErrorHTML(String html) throws IOException {
		Reader reader = new StringReader(html);
		PortalErrorParser errorParser = new PortalErrorParser();
		ParserDelegator delegator = new ParserDelegator();
		delegator.parse(reader, errorParser, true);
		return errorParser.getErrorMessage();
	}
}

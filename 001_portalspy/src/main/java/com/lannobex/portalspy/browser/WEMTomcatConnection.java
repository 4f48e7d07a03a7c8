/*
 * Connects to a Tomcat server through the URL of its manager page, checks whether the companion
 * web service answers, and uploads it when needed. The constructor derives the web-service URL and
 * stores the manager credentials. login() then pings the service, and if the service does not
 * answer as expected it loads the manager page and reads the Tomcat version from it.
 * versionSupported() and adapterUpToDate() only report what login() recorded. uploadDeployer()
 * submits a WAR through the manager's upload form on the logged-in connection, and uploadAdapter()
 * posts a JAR straight to the web service; both first unpack their file from the class path into
 * the adapter directory and keep it in a static field.
 */
package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlFileInput;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.resource.WEMTomcatResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class WEMTomcatConnection extends WEMConnection {

	private static final Log LOG = LogFactory.getLog(WEMTomcatConnection.class);
	private static final Pattern VERSION_REGEX = Pattern.compile("Apache Tomcat/([^<]*)");

	/**
	 * Compared against the number that login() builds from the manager page, so Tomcat 6.0.14 maps
	 * to exactly this value and passes versionSupported().
	 */
	private static final double MINIMUM_TOMCAT_VERSION = 6.014;
	private static final double LOCAL_VERSION = VersionInfo.getWEMAdapterVersion();
	/**
	 * Shared by all connections in the class: set by the first successful unpack and reused
	 * afterwards, so the class-path resource is read only once.
	 */
	private static File deployerWAR;
	private static File adapterJAR;

	/**
	 * Stays -1 unless the manager-page fallback in login() parses a version, and -1 makes
	 * versionSupported() false.
	 */
	private double tomcatVersion = -1;
	private AdapterStatus upToDate = AdapterStatus.MISSING;
	private WEMTomcatResource wemTomcatResource;

	private String baseURL;
	private String webServiceURL;
	private CredentialsProvider credsProvider = new BasicCredentialsProvider();

	public WEMTomcatConnection(WEMTomcatResource wemTomcatResource) throws RemoteException {
		this.wemTomcatResource = wemTomcatResource;
		String appServerURL = wemTomcatResource.getAppServerURL();
		try {
			URL url = new URL(appServerURL);
			// Keeps everything before the URL's path, that is scheme, host and port, so the
			// web-service URL becomes that prefix followed by /siterise/.
			baseURL = appServerURL.substring(0, (appServerURL.indexOf(url.getPath())));
			webServiceURL = baseURL + "/" + "siterise" + "/";
			// The credentials are scoped to the manager's host and port; url.getPort() is -1 when
			// the URL names no port, which AuthScope treats as any port.
			credsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort()), new UsernamePasswordCredentials(wemTomcatResource.getAppServerUser(), wemTomcatResource.getAppServerPassword()));
		} catch (MalformedURLException e) {
			throw new RemoteException("Invalid Tomcat Manager URL: " + appServerURL);
		}

		// Must run after the fields above are set, since login() reads webServiceURL and
		// credsProvider; the returned connection, with its cookies and credentials, is what
		// uploadDeployer() later reuses.
		browserCon = login();

	}

	/**
	 * Returns the HTTP connection of a new browser that carries the manager credentials. Along the
	 * way it sets upToDate from the service's ping answer or, when the ping gets no usable answer,
	 * tomcatVersion from the manager page. A failing ping request or manager page load ends in
	 * RemoteException, while an unreadable version only logs a warning.
	 */
	private WebConnection login() throws RemoteException {

		WebClient browser = new WebClient();
		browser.setCredentialsProvider(credsProvider);
		CloseableHttpClient client = browser.getBrowserConnection().getHttpClient();

		HttpGet get = new HttpGet(webServiceURL);
		get.addHeader("AdapterAction", "true");
		boolean tcLogin = false;

		try (CloseableHttpResponse resp = client.execute(get)) {
			// Only a 200 answer with a text/xml content type and a non-empty server ID counts as
			// reaching the service; anything else leads to the manager-page fallback.
			if (resp.getStatusLine().getStatusCode() == 200) {
				Header contentType = resp.getFirstHeader("Content-Type");

				if (contentType != null) {
					String contentTypeName = contentType.getElements()[0].getName();
					if (contentTypeName.contains("text/xml")) {
						String content = FileUtils.streamToString(resp.getEntity().getContent());
						PingResponse pr = new PingResponse(new StringReader(content));
						String serverID = pr.getServerID();
						if (serverID != null && serverID.length() > 0) {
							tcLogin = true;
							double remotever = pr.getAdapterVer();
							if (remotever >= LOCAL_VERSION) {
								upToDate = AdapterStatus.UPTODATE;
								LOG.debug("adapter up-to-date");
							} else {
								upToDate = AdapterStatus.OUTOFDATE;
								LOG.debug("adapter out-of-date");
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception during the ping, including an unparsable XML body, aborts the login
			// instead of falling back to the manager page.
			throw new RemoteException("Web service login error: " + e);
		}

		// The manager page both checks the credentials, since a non-200 status throws, and shows
		// the Tomcat version.
		if (!tcLogin) {
			String appServerURL = wemTomcatResource.getAppServerURL();
			HtmlPage page = null;
			try {
				page = browser.getPage(appServerURL);
			} catch (Exception e) {
				LOG.error("Could not retrieve manager page for " + appServerURL);
				throw new RemoteException(e);
			}

			WebResponse response = page.getWebResponse();
			int statusCode = response.getStatusCode();

			// The browser is set not to throw on failing status codes, so the status is checked
			// here.
			if (statusCode != 200) {
				throw new RemoteException("Web service login error. Status code = " + statusCode + ", " + "status message = " + response.getStatusMessage());
			}

			LOG.debug("Retrieved manager page");

			try {
				String pageContent = response.getContentAsString();

				Matcher m = VERSION_REGEX.matcher(pageContent);
				if (m.find()) {

					String tcVersionInfo = m.group(1);

					// turn the version into a "floatable" number:
					// (x.y+z) -> (x.y)+(z) e.g. 6.0.18 -> 6.018
					int idx = tcVersionInfo.indexOf(".");
					// For 7.0.5 the dot is at index 1, major is 7, minor becomes 05 and the value
					// is 7.05; text without a dot makes indexOf return -1 and substring throw,
					// which the catch below only logs.
					String major = tcVersionInfo.substring(0, idx);
					String minor = tcVersionInfo.substring(idx + 1).replaceAll("\\.", "");
					tomcatVersion = Double.valueOf(major + "." + minor);
				} else {
					LOG.warn("Could not determine Tomcat version.");
				}
			} catch (Exception e) {
				LOG.warn("Could not determine Tomcat version.");
			}
		}

		return browser.getBrowserConnection();
	}

	@Override
	public String getWebServiceURL() {
		return webServiceURL;
	}

	@Override
	public String getDisplayURL() {
		return getWebServiceURL();
	}

	@Override
	public boolean versionSupported() {
		return tomcatVersion >= MINIMUM_TOMCAT_VERSION;
	}

	@Override
	public AdapterStatus adapterUpToDate() {
		return upToDate;
	}

	// nothing to check for Tomcat connections
	public void authCheck() throws RemoteException {
		return;
	}

	@Override
	public void uploadAdapter() throws RemoteException {
		uploadAdapter(true);
	}

	/**
	 * Unpacks the adapter JAR if no connection has done so yet, then posts it as the multipart
	 * field adapter to the web-service URL. With chunk true, a protocol error or a 401 leads to
	 * one recursive call with chunk false; with chunk false every error ends in RemoteException,
	 * so the recursion stops there.
	 */
	public void uploadAdapter(boolean chunk) throws RemoteException {
		if (adapterJAR == null) {
			try {
				String adapterPath = VersionInfo.getTomcatAdapterPath();
				String adapterFilename = FileUtils.getFileName(adapterPath);
				File targetFile = new File(DirUtils.getAdapterDir() + File.separator + adapterFilename);

				File tomcatSubDir = new File(DirUtils.getAdapterDir(), "tomcat");
				File tomcatFile = new File(tomcatSubDir, "siterise.jar");

				// Extraction and the copy into the tomcat subdirectory happen only when the file
				// is missing from the adapter directory; either way adapterJAR points at the
				// subdirectory copy.
				if (!targetFile.exists()) {
					FileUtils.streamToFile(getClass().getClassLoader().getResourceAsStream(adapterPath), targetFile);
					if (!tomcatSubDir.exists()) {
						tomcatSubDir.mkdir();
					}

					FileUtils.copyFile(targetFile.getAbsolutePath(), tomcatFile.getAbsolutePath());
				}
				adapterJAR = tomcatFile;
			} catch (IOException ioe) {
				LOG.error(ioe);
				throw new RemoteException(ioe);
			}
		}

		HttpPost post = new HttpPost(getWebServiceURL());

		MultipartEntityBuilder mpb = MultipartEntityBuilder.create();
		mpb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (chunk) {
			try {
				// an input stream without a content length makes the request chunked
				InputStream fis = new FileInputStream(adapterJAR);
				mpb.addBinaryBody("adapter", fis);
			} catch (FileNotFoundException fnf) {
				LOG.error(fnf);
				throw new RemoteException(fnf);
			}
		} else {
			// A File body has a known length, so this request carries a Content-Length and can be
			// resent when the server asks for authentication.
			mpb.addBinaryBody("adapter", adapterJAR);
		}
		post.setEntity(mpb.build());

		try (CloseableHttpResponse resp = getHttpClient().execute(post)) {
			HttpEntity respEntity = resp.getEntity();
			int result = resp.getStatusLine().getStatusCode();
			String response = EntityUtils.toString(respEntity);

			// Throwing here routes a chunked 401 into the retry in the catch below; an unchunked
			// 401 falls through to the next branch.
			if (result == 401 && chunk) {
				// HttpClient 4.3+ answers the challenge of a non-repeatable (chunked) body with the 401 itself
				throw new ClientProtocolException(resp.getStatusLine().toString());
			} else if (result != 200) {
				LOG.error(resp.getStatusLine());
				LOG.error("Response body: " + response);
				throw new RemoteException(response);
			} else {
				LOG.debug("Response status code: " + result);
				LOG.debug("Response body: " + response);
			}
		} catch (ClientProtocolException prote) {
			if (!chunk) {
				// already sent without chunking, give up
				LOG.error(prote);
				throw new RemoteException(prote);
			} else {
				// chunking may be the cause, retry without it
				LOG.warn("retrying adapter upload without chunking");
				uploadAdapter(false);
			}
		} catch (IOException ioe) {
			LOG.error(ioe);
			throw new RemoteException(ioe);
		}
	}

	@Override
	public void uploadDeployer() throws RemoteException {
		if (deployerWAR == null) {
			try {
				String deployerPath = VersionInfo.getTomcatDeployerPath();
				String deployerFilename = FileUtils.getFileName(deployerPath);
				File targetFile = new File(DirUtils.getAdapterDir() + File.separator + deployerFilename);
				File tomcatSubDir = new File(DirUtils.getAdapterDir(), "tomcat");
				File tomcatFile = new File(tomcatSubDir, "siterise.war");

				if (!targetFile.exists()) {
					FileUtils.streamToFile(getClass().getClassLoader().getResourceAsStream(deployerPath), targetFile);
					if (!tomcatSubDir.exists()) {
						tomcatSubDir.mkdir();
					}

					FileUtils.copyFile(targetFile.getAbsolutePath(), tomcatFile.getAbsolutePath());
				}
				deployerWAR = tomcatFile;
			} catch (IOException ioe) {
				LOG.error(ioe);
				throw new RemoteException(ioe);
			}
		}

		// deploy the WAR through the manager page's upload form
		WebClient browser = new WebClient(browserCon);
		String appServerURL = wemTomcatResource.getAppServerURL();
		try {
			// Because the browser is built on browserCon, this page request and the form
			// submission carry the login's cookies and credentials.
			HtmlPage page = browser.getPage(appServerURL);

			HtmlForm uploadForm = null;
			for (HtmlForm form : page.getForms()) {
				if (form.getActionAttribute().contains("upload"))
					uploadForm = form;
			}

			if (uploadForm != null) {
				// getInputByName and getInputByValue throw when the field or button is missing,
				// and the catch below turns that into RemoteException.
				HtmlFileInput fileInput = uploadForm.getInputByName("deployWar");
				fileInput.setValueAttribute(deployerWAR.getAbsolutePath());

				HtmlSubmitInput submitButton = uploadForm.getInputByValue("Deploy");
				WebResponse deployResponse = submitButton.click().getWebResponse();
				if (deployResponse.getStatusCode() != 200) {
					throw new RemoteException("Deploy error. Status code = " + deployResponse.getStatusCode() + ", " + "status message = " + deployResponse.getStatusMessage());
				}
			} else {
				throw new RemoteException("No upload form found on manager page " + appServerURL);
			}
		} catch (Exception ioe) {
			// Every failure in the try, including the RemoteExceptions thrown above, is logged and
			// wrapped in a new RemoteException.
			LOG.error(ioe);
			throw new RemoteException(ioe);
		}
	}

}

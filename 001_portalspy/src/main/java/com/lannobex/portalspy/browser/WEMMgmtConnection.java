package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlButton;
import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlFileInput;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.resource.WEMMgmtResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("unused")
public class WEMMgmtConnection extends WEMConnection {
	
	private static final Log LOG = LogFactory.getLog(WEMMgmtConnection.class);
	private static final Pattern VERSION_REGEX = Pattern.compile("WebLogic Server Version: ([^<]*)");
	private static final double MINIMUM_WL_VERSION = 10.33;
	private static final double LOCAL_VERSION = VersionInfo.getWEMAdapterVersion();
	private static File deployerWAR;
    private static File adapterWAR;

	
	/**
	 * -1 means unknown, so versionSupported() returns false. It is set only on the form-login
	 * path, so it stays -1 after a web-service login.
	 */
	private double wlVersion = -1;
	/**
	 * Stays MISSING unless the ping reply carries a server ID. Then it becomes UPTODATE when the
	 * remote adapter version is at least LOCAL_VERSION, and OUTOFDATE otherwise.
	 */
	private AdapterStatus upToDate = AdapterStatus.MISSING;
	private WEMMgmtResource wemMgmtResource;
	private String baseURL;
	private String webServiceURL;
	
	
	public WEMMgmtConnection(WEMMgmtResource wemMgmtResource) throws RemoteException {
		this.wemMgmtResource = wemMgmtResource;
		
		String appServerURL = wemMgmtResource.getAppServerURL();
		try {
			URL url = new URL(appServerURL);
			baseURL = appServerURL.substring(0, appServerURL.indexOf(url.getPath()))+"/"+"siterise";
			webServiceURL = baseURL+"/wfmc/siterise/";
		}
		catch (MalformedURLException murle) {
			throw new RemoteException("Invalid WEM Admin URL: "+appServerURL);
		}
		
		// Login runs during construction, so a failed login surfaces as a RemoteException from the
		// constructor.
		browserCon = login();
	}
	
	/**
	 * Tries the web service first. Only a 200 text/xml ping reply with a non-empty server ID
	 * counts as logged in. Any other status or content type falls back to the console login form,
	 * but an exception during the service call aborts without a fallback.
	 */
	private WebConnection login() throws RemoteException {
		WebClient browser = new WebClient();
		CloseableHttpClient client = browser.getBrowserConnection().getHttpClient();
		
		HttpPost post = new HttpPost(getWebServiceURL());
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("wemserver", wemMgmtResource.getWEMServer()));
		nvps.add(new BasicNameValuePair("wemusername", wemMgmtResource.getAppServerUser()));
		nvps.add(new BasicNameValuePair("wempassword", wemMgmtResource.getAppServerPassword()));
		boolean wsLogin;
		
		try {
		    post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		    wsLogin = false;
		}
		catch (UnsupportedEncodingException use) {
			throw new RemoteException("Failed to encode login request: "+use);
		}
		
		try {
			try (CloseableHttpResponse resp = client.execute(post)) {
				if (resp.getStatusLine().getStatusCode() == 200) {
					Header contentType = resp.getFirstHeader("Content-Type");
					if (contentType != null) {
						// Only the media type of the first header element is checked, so
						// parameters such as charset do not matter.
						String contentTypeName = contentType.getElements()[0].getName();
						if (contentTypeName.contains("text/xml")) {
							String content = FileUtils.streamToString(resp.getEntity().getContent());
							PingResponse pr = new PingResponse(new StringReader(content));
							String serverID = pr.getServerID();
							if (serverID != null && serverID.length()>0) {
								wsLogin = true;
								double remotever = pr.getAdapterVer();
								
								if (remotever >= LOCAL_VERSION) {
									upToDate = AdapterStatus.UPTODATE;
									LOG.debug("adapter up-to-date");
								}
								else {
									upToDate = AdapterStatus.OUTOFDATE;
									LOG.debug("adapter out-of-date");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw new RemoteException("Web service login error: "+e);
		}
		  
		Page page = null;
		
		if (!wsLogin) {
			//direct login, we may need to log in
			String appServerURL = wemMgmtResource.getAppServerURL();
			
			try {
				page = browser.getPage(appServerURL);
			}
			catch (Exception e) {
				LOG.error("Could not retrieve login page for " + appServerURL);
				throw new RemoteException(e);
			}
			
			LOG.debug("Retrieved login page");
			
			try {
				String pageContent = page.getWebResponse().getContentAsString();
				Matcher m = VERSION_REGEX.matcher(pageContent);
				if (m.find()) {
					//e.g. "10.3.6.0" becomes 10.360
	        		String wlVersionInfo = m.group(1);
	        		// With no dot in the version text, idx is -1 and substring throws; the catch
	        		// below absorbs it and wlVersion stays -1.
	        		int idx = wlVersionInfo.indexOf(".");
	        		String major = wlVersionInfo.substring(0, idx);
	        		String minor = wlVersionInfo.substring(idx+1).replaceAll("\\.", "");
	        		// Dropping the later dots keeps this a plain decimal, so "10.3.3" gives 10.33,
	        		// which just meets MINIMUM_WL_VERSION, and "10.3.6" gives 10.36, which picks
	        		// the newer login button label.
	        		wlVersion = Double.valueOf(major+"."+minor);
	            }
				else {
					LOG.warn("Could not determine WebLogic version.");
				}
			}
			catch (Exception e) {
				LOG.warn("Could not determine WebLogic version.");
			}
			
			
			// The submit button label depends on the version. At 10.36 and above it is "Login";
			// older or unknown (-1) versions use "Log In".
			String submitValue = wlVersion >= 10.36 ? "Login" : "Log In";
			
			page = submitLoginForm(page, "loginData", "j_username", wemMgmtResource.getAppServerUser(), "j_password", wemMgmtResource.getAppServerPassword(), submitValue);
		}//direct login
		
		//we have a logged in browser: return it
		return browser.getBrowserConnection();
	}
	
	/**
	 * When no form named formName exists, the page is returned unchanged and treated as already
	 * logged in. A non-HTML page fails the cast and becomes a RemoteException.
	 */
	private static Page submitLoginForm(Page page, String formName, String userFieldName, String user, String passwordFieldName, String password, String submitValue) throws RemoteException {
		HtmlForm loginForm = null;
		HtmlPage htmlPage  = null;
		
		try {
			htmlPage = (HtmlPage)page;
			loginForm = htmlPage.getFormByName(formName);
		}
		catch (ElementNotFoundException enfe) {
			LOG.debug("Not presented with login form, may have logged in previously.");
		}
		catch (Exception e) {
			LOG.error("Could not retrieve valid login form for " + page.getWebResponse().getWebRequest().getUrl());
			throw new RemoteException(e);
		}
		
		if (loginForm != null) {
			try {
				HtmlInput userField = loginForm.getInputByName(userFieldName);
				HtmlInput passwordField = loginForm.getInputByName(passwordFieldName);
				
				userField.setValueAttribute(user);
				passwordField.setValueAttribute(password);
				
				HtmlInput button = loginForm.getInputByValue(submitValue);
				if (button == null) {
					throw new RemoteException("Could not locate login button.");
				}

				page = button.click();
			}
			catch (Exception e) {
				LOG.error("Could not submit login form");
				throw new RemoteException(e);
			}
			LOG.debug("Posted login credentials.");
		}
		return page;
	}
	
	public String getWebServiceURL() {
		return webServiceURL;
	}

	@Override
	public String getDisplayURL() {
		return getWebServiceURL();
	}

	public boolean versionSupported() {
		return wlVersion >= MINIMUM_WL_VERSION;
	}
	
	public AdapterStatus adapterUpToDate() {
		return upToDate;
	}
	
	public void authCheck() throws RemoteException {
		
	}

	
	public void uploadAdapter() throws RemoteException {
		uploadAdapter(true);
	}
	
    /**
     * adapterWAR is static, so the WAR is extracted at most once per JVM and shared by all
     * connections. An existing file with the same name in the adapter directory is reused as it
     * is.
     */
    public void uploadAdapter(boolean chunk) throws RemoteException {
    	if (adapterWAR == null) {
			try
			{
				String adapterPath = VersionInfo.getWEMAdapterPath();
				String adapterFilename = FileUtils.getFileName(adapterPath);
				
	            File targetFile = new File(DirUtils.getAdapterDir() + File.separator + adapterFilename);
	            
	            if (!targetFile.exists()) {
	                FileUtils.streamToFile(this.getClass().getClassLoader().getResourceAsStream(adapterPath), targetFile);
	            }
							
				adapterWAR = targetFile; 
			}
			catch (IOException ioe) {
				LOG.error(ioe);
				throw new RemoteException(ioe);
			}
		}
		
		HttpPost post = new HttpPost(getWebServiceURL());
		MultipartEntityBuilder mpb = MultipartEntityBuilder.create();
		mpb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// A stream has no known length, so the body is sent chunked; passing the File lets the
		// length be sent instead.
		if (chunk) {
			//sending a stream allows the file to be chunked
			try {
			    @SuppressWarnings("resource")
			    InputStream fis = new FileInputStream(adapterWAR);
				mpb.addBinaryBody("wemadapter", fis);
		 	}
		 	catch (FileNotFoundException fnf) {
		 		LOG.error(fnf);
				throw new RemoteException(fnf);
		 	}
		}
		else {
			mpb.addBinaryBody("wemadapter", adapterWAR);
		}
		mpb.addTextBody("wemserver", wemMgmtResource.getWEMServer());
		mpb.addTextBody("wemusername", wemMgmtResource.getUsername());
		mpb.addTextBody("wempassword", wemMgmtResource.getPassword());

		post.setEntity(mpb.build());

		try (CloseableHttpResponse resp = getHttpClient().execute(post)) {
			HttpEntity respEntity = resp.getEntity();
			int result = resp.getStatusLine().getStatusCode();
			// The body is read before the status check so it can become the exception message.
			String response = EntityUtils.toString(respEntity);
	    	if (result != HttpStatus.SC_OK) {
				LOG.error(resp.getStatusLine());
				LOG.error("Response body: " + response);
				throw new RemoteException(response);
			}
	    	else {
	    		LOG.debug("Response status code: " + result);
	    		LOG.debug("Response body: " + response);
	    	}
		}
		catch (ClientProtocolException prote) {
			if (!chunk) {
				LOG.error(prote);
				throw new RemoteException(prote);
			}
			else {
				LOG.warn("retrying adapter upload without chunking");
				uploadAdapter(false);
			}
		}
		catch (IOException ioe) {
			LOG.error(ioe);
			throw new RemoteException(ioe);
		}
	}
	
	/**
	 * The deployer is copied into cma/siterise.war so the uploaded file is named "siterise.war".
	 * The copy is made only when the extracted file is first created. mkdir creates only the last
	 * directory level.
	 */
	public void uploadDeployer() throws RemoteException {
    	if (deployerWAR == null) {
			try
			{
				String deployerPath = VersionInfo.getWEMDeployerPath();
				String deployerFilename = FileUtils.getFileName(deployerPath);
				
	            File targetFile = new File(DirUtils.getAdapterDir() + File.separator + deployerFilename);
	            File cmaSubDir = new File(DirUtils.getAdapterDir(), "cma");
	            File cmaFile = new File(cmaSubDir, "siterise.war");
	            
	            if (!targetFile.exists()) {
	                FileUtils.streamToFile(this.getClass().getClassLoader().getResourceAsStream(deployerPath), targetFile);
	                
	                if (!cmaSubDir.exists()) {                     
	                     cmaSubDir.mkdir();                     
	                }
	                
	                FileUtils.copyFile(targetFile.getAbsolutePath(), cmaFile.getAbsolutePath());
	            }
							
				deployerWAR = cmaFile; 
			}
			catch (IOException ioe) {
				LOG.error(ioe);
				throw new RemoteException(ioe);
			}
		}
		
    	// Reuses the logged-in connection from login(), so no second login is needed.
    	WebClient browser = new WebClient(browserCon);
		String appServerURL = wemMgmtResource.getAppServerURL();
		
		try {
			HtmlPage page = (HtmlPage)browser.getPage(appServerURL);
			
			// A pending "save" button, if present, is pressed before moving to Deployments.
			List<DomElement> saveElements = page.getElementsByName("save");
			if (saveElements.size()>0) {
				DomElement saveElement = saveElements.get(0);
				if (saveElement instanceof HtmlButton) {
					page = (HtmlPage)((HtmlButton)saveElement).click();
				}
			}
			
			HtmlAnchor deploymentLink = (HtmlAnchor)page.getAnchorByText("Deployments");
			page = (HtmlPage) deploymentLink.click();
			

			HtmlForm form = page.getFormByName("genericTableForm");
			HtmlButton installButton = (HtmlButton)form.getButtonByName("Install");
			page = (HtmlPage)installButton.click();

			HtmlAnchor uploadLink = (HtmlAnchor)page.getAnchorByText("upload your file(s)");
			page = (HtmlPage) uploadLink.click();
			
			HtmlForm uploadForm = page.getFormByName("form");
			HtmlFileInput uploadInput = (HtmlFileInput)uploadForm.getInputByName("AppApplicationInstallPortletuploadAppPath");
			page = (HtmlPage) uploadInput.setValueAttribute(deployerWAR.getAbsolutePath());
			
			// Each wizard page is reached by clicking the first element named "Next". A missing
			// element throws and is wrapped in a RemoteException below.
			HtmlButton nextButton = (HtmlButton)page.getElementsByName("Next").get(0);
			page = (HtmlPage)nextButton.click();
			
			nextButton = (HtmlButton)page.getElementsByName("Next").get(0);
			page = (HtmlPage)nextButton.click();
			
			nextButton = (HtmlButton)page.getElementsByName("Next").get(0);
			page = (HtmlPage)nextButton.click();
			
			HtmlForm selectForm = page.getFormByName("form");
			@SuppressWarnings("unchecked")
			List<HtmlInput> serverList = selectForm.getInputsByName("AppApplicationInstallPortlettargetBean.chosenStandaloneServers");
			for (HtmlInput input : serverList) {
				// The first target whose value contains the admin server name is checked. If none
				// matches, nothing is selected.
				if (input.getValueAttribute().contains(wemMgmtResource.getAdminServer())) {
					page = (HtmlPage)input.setChecked(true);
					break;
				}
			}
			nextButton = (HtmlButton)page.getElementsByName("Next").get(0);
			page = (HtmlPage)nextButton.click();
			
			HtmlForm settingsForm = page.getFormByName("form");
			HtmlTextInput nameInput = (HtmlTextInput)settingsForm.getInputByName("AppApplicationInstallPortletname");
			// The deployment name is fixed to "siterise", matching the path used in baseURL.
			page = (HtmlPage) nameInput.setValueAttribute("siterise");
			
			nextButton = (HtmlButton)page.getElementsByName("Finish").get(0);
			page = (HtmlPage)nextButton.click();
			
			saveElements = page.getElementsByName("save");
			if (saveElements.size()>0) {
				DomElement saveElement = saveElements.get(0);
				if (saveElement instanceof HtmlButton) {
					page = (HtmlPage)((HtmlButton)saveElement).click();
					
					// After saving, the application whose checkbox value contains "siterise" is
					// selected and started. The confirmation "Yes" is pressed only if shown.
					@SuppressWarnings("unchecked")
					List<DomElement> webappList = page.getElementsByName("AppDeploymentsControlPortletchosenContents");
					for (DomElement webappSelect : webappList) {
						if (webappSelect instanceof HtmlCheckBoxInput) {
							if (((HtmlCheckBoxInput)webappSelect).getValueAttribute().contains("siterise")) {
								page = (HtmlPage)((HtmlCheckBoxInput)webappSelect).setChecked(true);
								
								//start the selected application
								page = (HtmlPage)page.executeJavaScript("switchPortlet('AppControlStartPage','AppControlStartPortlet','genericTableForm')").getNewPage();
								List<DomElement> yesElements = page.getElementsByName("Yes");
								
								if (yesElements.size()>0) {
									DomElement yesElement = yesElements.get(0);
									if (yesElement instanceof HtmlButton) {
										page = (HtmlPage)((HtmlButton)yesElement).click();
									}
								}
								
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception ioe) {
			LOG.error(ioe);
			throw new RemoteException(ioe);
		}
	}

	
	public static void main(String[] args) throws Exception {
		String pageSnippet = "    <div class=\"info\">\n" + 
				"      \n" + 
				"      <p id=\"footerVersion\">WebLogic Server Version: 10.3.6.0</p>\n" + 
				"      <p id=\"copyright\">Copyright \u00a9 1996, 2011, Oracle and/or its affiliates. All rights reserved.</p>";
		
		Pattern pattern = Pattern.compile("WebLogic Server Version: ([^<]*)");
		Matcher m = pattern.matcher(pageSnippet);
		
		if (m.find()) {
		    String wlVersionInfo = m.group(1);
		    int idx = wlVersionInfo.indexOf(".");
		    String major = wlVersionInfo.substring(0, idx);
		    String minor = wlVersionInfo.substring(idx+1).replaceAll("\\.", "");
		    System.out.println(major);
		    System.out.println(minor);
		}
	}
}

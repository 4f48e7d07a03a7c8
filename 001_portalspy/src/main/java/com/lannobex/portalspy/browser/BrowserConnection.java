package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.lannobex.portalspy.adapter.shared.static015.WSConstants;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.StringUtils;
import com.lannobex.portalspy.resource.PortalRecordedResource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.regex.Matcher;

import javafx.scene.web.WebEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLFrameElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * Headless browser based Portal connection implementation.
 */
public class BrowserConnection extends PortalConnection
{
    private static final Log LOG = LogFactory.getLog(BrowserConnection.class);

    private BrowserHeadless browser;
    private BrowserHeadless pingBrowser;

    /**
     * Initialize a new headless Portal connection.
     * @param prr The PortalRecordedResource describing the Portal.
     * @param engine The JavaFX engine to use for rendering.
     */
    public BrowserConnection(PortalRecordedResource prr, WebEngine engine) throws RemoteException {
        super(prr.getPortalURL());
        browser = new BrowserHeadless(prr, engine);
        // ping() loads through this fork rather than through browser, so pings stay apart from the
        // browser used for uploads and installs.
        pingBrowser = browser.fork();
    }

    /**
     * This operation is not supported.
     */
    @Override
    public CloseableHttpClient getHttpClient() {
        throw new UnsupportedOperationException("Not supported for BrowserConnection instances");
    }

    /**
     * Check whether the account we're using for communication has adminUser rights,
     * logging an error if it does not.
     * @throws RemoteException
     */
    @Override
    public void authCheck() throws RemoteException
    {
        String requestPath = getWebServiceURL();
        // Adds the flag as a further or a first query parameter, e.g. ".../ws?x=1" becomes
        // ".../ws?x=1&authcheck=true".
        requestPath += (requestPath.contains("?") ? "&authcheck=true" : "?authcheck=true");
        BrowserHeadless.Response response = browser.loadURLAndWait(requestPath);
        int authCode = -1;
        String responseText = response.getInnerText();
        try {
            // The body is expected to be a bare integer code. Anything else leaves authCode at -1,
            // which fails the ADMIN_USER test below.
            authCode = Integer.parseInt(responseText);
        }
        catch (NumberFormatException nfe) {
            LOG.error("Invalid authorization response: " + response.getDocumentAsString(), nfe);
        }
        // A missing admin right is only logged, and the method does not throw for it.
        if (authCode != WSConstants.ADMIN_USER) {
            String error = (authCode == WSConstants.NO_USER ? "Not a user." : "User does not have server administrator privileges.");
            LOG.error(error);
        }
    }

    /**
     * Get the status of the adapter installed on the attached Portal server.
     * @return AdapterStatus indicating whether the adapter should be installed/upgraded, or
     *          whether it is correct as-is.
     */
    @Override
    public AdapterStatus adapterUpToDate() {
        AdapterStatus retval = AdapterStatus.MISSING;
        double localver = VersionInfo.getAdapterVersion();
        double remotever = -1;
        //ping to verify adapter is installed and appropriate static version
        String requestPath = getWebServiceURL();
        BrowserHeadless.Response response = browser.loadURLAndWait(requestPath);
        int status = response.getCode();
        LOG.debug("Servlet response status code: " + status);
        // Any non-200 answer is retried once with the legacy flag set, which getWebServiceURL
        // reads when building the URL.
        if (status != 200) {
            useLegacyWebServiceURL = true;
            requestPath = getWebServiceURL();
            response = browser.loadURLAndWait(requestPath);
            status = response.getCode();
        }
        try {
            if (status == 200 && response.getDocument() != null) {
                PingResponse ppr = new PingResponse(new StringReader(response.getDocumentAsString()));
                remotever = ppr.getAdapterVer();
                // The branches are ordered. An up-to-date remote wins first, and a version at or
                // below LEGACY_VERSION is reported as LEGACY even when it is also at or below
                // STATIC_VERSION.
                if (remotever >= localver) {
                    retval = AdapterStatus.UPTODATE;
                    LOG.debug("adapter up-to-date");
                } else if (remotever <= LEGACY_VERSION) {
                    retval = AdapterStatus.LEGACY;
                    LOG.debug("legacy update");
                } else if (remotever <= STATIC_VERSION) {
                    retval = AdapterStatus.STATIC;
                    LOG.debug("static update");
                } else {
                    retval = AdapterStatus.OUTOFDATE;
                    LOG.debug("adapter out-of-date");
                }
            } else {
                // Whenever no version could be read, the legacy flag is cleared again and the
                // result stays MISSING.
                useLegacyWebServiceURL = false;
                LOG.debug("Servlet not detected.");
                LOG.debug("Servlet response: " + response.getDocumentAsString());
                LOG.warn("Error code: " + status);
            }
        } catch (Exception e) {
            useLegacyWebServiceURL = false;
            LOG.warn("Could not determine remote adapter version.", e);
        }
        return retval;
    }

    /**
     * Upload the static portion of the adapter CAR file to the portal server
     * via the admin console.
     *
     * @param carFile The car file to upload.
     * @throws RemoteException if the upload fails.
     */
    protected void uploadToServerConsole(File carFile) throws RemoteException {
        LOG.debug("Attempting upload of component CAR file " + carFile);
        //load component upload page. response will be a frame containing actual page content.
        String requestPath = portalURL + "/console/c_id.c_import_components/d_id.d_import_components_upload/flg_rstlstst.1/";
        // The console page wraps its content in the "component_body" frame, and both upload steps
        // below read the first form inside it.
        BrowserHeadless.Response response = browser.loadURLAndWait(requestPath);
        int statusCode = response.getCode();
        if (200 != statusCode) {
            String error = "Unable to retrieve component upload page. HTTP " + statusCode;
            LOG.error(error);
            LOG.error("Page content: " + response.getDocumentAsString());
            throw new RemoteException(error);
        }
        String filePath = "";
        try {
            // The canonical path goes into the file field so it does not depend on the current
            // working directory.
            filePath = carFile.getCanonicalPath();
        } catch (IOException e) {
            throw new RemoteException("Can't get car file path", e);
        }
        LOG.debug("Uploading car...");
        HTMLDocument doc = (HTMLDocument) response.getDocument();
        HTMLFrameElement uploadFrame = (HTMLFrameElement)doc.getElementById("component_body");
        HTMLFormElement uploadForm = (HTMLFormElement) uploadFrame.getContentDocument().getElementsByTagName("form").item(0);
        HTMLInputElement uploadButton = null;
        //set file field to car file path, locate upload button in form DOM elements
        HTMLCollection col = uploadForm.getElements();
        // Form elements are matched by name. If several are named "upload", the last one is
        // clicked.
        for (int i=0; i<col.getLength(); i++) {
            HTMLInputElement elem = (HTMLInputElement)col.item(i);
            if ("file".equals(elem.getName())) {
                elem.setValue(filePath);
            }
            else if ("upload".equals(elem.getName())) {
                uploadButton = elem;
            }
        }
        if (uploadButton == null) {
            throw new RemoteException("Could not find car file upload button!");
        }
        // The console needs two submits: this one sends the file, and the second, on the returned
        // page, confirms it.
        uploadButton.click();
        //load result of upload
        response = browser.waitReady();
        statusCode = response.getCode();
        if (statusCode != 200) {
            String error = "Invalid component upload response. HTTP " + statusCode;
            LOG.error(error);
            LOG.error("Page content: " + response.getDocumentAsString());
            throw new RemoteException(error);
        }
        LOG.debug("Confirming car...");
        //confirm car upload by finding new upload button and clicking it
        doc = (HTMLDocument) response.getDocument();
        uploadFrame = (HTMLFrameElement)doc.getElementById("component_body");
        uploadForm = (HTMLFormElement) uploadFrame.getContentDocument().getElementsByTagName("form").item(0);
        uploadButton = null;
        col = uploadForm.getElements();
        for (int i=0; i<col.getLength(); i++) {
            HTMLInputElement elem = (HTMLInputElement)col.item(i);
            if ("upload".equals(elem.getName())) {
                uploadButton = elem;
            }
        }
        if (uploadButton == null) {
            throw new RemoteException("Could not find car file upload button!");
        }
        uploadButton.click();
        response = browser.waitReady();
        statusCode = response.getCode();
        if (statusCode != 200) {
            String error = "Invalid component upload response. HTTP " + statusCode;
            LOG.error(error);
            LOG.error("Page content: " + response.getDocumentAsString());
            throw new RemoteException(error);
        }
        //get final response from frame and check for upload error message
        doc = (HTMLDocument) response.getDocument();
        uploadFrame = (HTMLFrameElement) doc.getElementById("component_body");
        String responseHTML = StringUtils.xmlToString(uploadFrame.getContentDocument());
        String errorMessage = null;
        // An IOException while parsing is only logged and leaves errorMessage null, so the upload
        // then counts as succeeded.
        if (responseHTML != null) {
            try {
                errorMessage = parseErrorHTML(responseHTML);
            }
            catch (IOException ioe) {
                LOG.error(ioe);
            }
        }
        LOG.debug("Car uploaded.");
        if (errorMessage != null) {
            LOG.error(errorMessage);
            throw new RemoteException(errorMessage);
        }
        LOG.debug("Component CAR upload succeeded.");
    }

    /**
     * Call the Portal installation servlet and install
     * the adapter on the server.
     *
     * @param deployUpdate Whether the JSP deploy update should be deployed.
     * @throws RemoteException if the deployment request fails.
     */
    @Override
    public void installAdapter(boolean deployUpdate) throws RemoteException {
        String deployPath = getDeployURL();
        // Adds the version as a further or a first query parameter, e.g. version 2.5 on
        // ".../deploy" gives ".../deploy?adapterver=2.5", with "&deployUpdate=true" after it when
        // requested.
        deployPath += deployPath.contains("?") ? "&" : "?";
        deployPath += "adapterver=" + VersionInfo.getAdapterVersion();
        if (deployUpdate) {
            deployPath += "&deployUpdate=true";
        }
        BrowserHeadless.Response response = browser.loadURLAndWait(deployPath);
        int status = response.getCode();
        if (status != 200) {
            String errorMessage = "Invalid response from deployment request: " + status;
            LOG.error(errorMessage);
            LOG.error("Content: \n" + response.getInnerText());
            throw new RemoteException(errorMessage);
        }
        String responseHTML = response.getInnerText();
        LOG.debug("Deployment page response:\n" + responseHTML);
        // A 200 response still fails if its text contains "ERROR", and the match is
        // case-sensitive.
        if (responseHTML.indexOf("ERROR") != -1) {
            throw new RemoteException("Error with Portal Spy webservice deployment.");
        } else {
            LOG.debug("Retrieved deployment confirmation page.");
        }
    }

    /**
     * Uploads the component car to the Portal server.
     *
     * @param car The component car's File.
     * @throws RemoteException Thrown to indicate a version mismatch, unauthorized access, or other connection error.
     */
    @Override
    public void uploadComponent(File car) throws RemoteException {
        LOG.debug("Attempting car upload");
        BrowserHeadless.Response response = browser.submitForm(getWebServiceURL(), Collections.singletonList(car));
        int result = response.getCode();
        String responseText = response.getInnerText();
        if (result == 200) {
            LOG.debug("Response status code: " + result);
            LOG.debug("Response body: " + response);
        }
        else if (result == 409) {
            LOG.error("Response status code: " + result);
            LOG.error("Response body: " + response);
            throw new PortalVersionConflictException(responseText);
        }
        else if (result == 500) {
            LOG.error("Response status code: " + result);
            LOG.error("Response body: " + response);
            if (responseText.contains("associated site for the menu item")) {
                throw new PortalAssociatedSiteException(responseText);
            }
            throw new RemoteException(responseText);
        }
        else {
            LOG.error(result);
            LOG.error("Response body: " + response);
            throw new RemoteException("Component upload failed. HTTP " + result);
        }
    }

    /**
     * Uploads the legacy adapter to the Portal server.
     *
     * @param legacyUpgradeCar The legacy upgrade car's File.
     * @throws RemoteException Thrown to indicate a version mismatch, unauthorized access, or other connection error.
     */
    @Override
    public void legacyUpgradeAdapter(File legacyUpgradeCar) throws RemoteException {
        // The version is sent as Double.toString text, e.g. 3.0 goes as "3.0".
        String adapterVersion = new Double(VersionInfo.getAdapterVersion()).toString();
        BrowserHeadless.Response response = browser.submitForm(getLegacyUpgradeURL(),
                Collections.singletonMap("version", Collections.singletonList(adapterVersion)),
                Collections.singletonList(legacyUpgradeCar));
        int status = response.getCode();
        if (status != 200) {
            throw new RemoteException("Legacy adapter upload failed ("
                    + status
                    + "). Response:\n"
                    + response.getInnerText());
        }
    }

    /**
     * Checks the Portal version of the remote server to see whether the
     * adapter car is supported.
     *
     * @return Whether the adapter car is supported on the remote portal server.
     */
    public boolean portalVersionSupported() {
        if (portalVersion < 0.0) {
            // Because the 7.1 default is set first, a failed or unmatched fetch still reports
            // supported. The value is then no longer negative, so the fetch is not repeated.
            portalVersion = 7.1;
            //no version info stored, lets fetch it
            String requestPath = portalURL + "/system/";
            BrowserHeadless.Response response = browser.loadURLAndWait(requestPath);
            int status = response.getCode();
            if (status != 200) {
                LOG.warn("Could not retrieve version info. Invalid response: " + status);
            } else {
                String pageResponse = response.getDocumentAsString();
                Matcher m = VERSION_REGEX.matcher(pageResponse);
                if (m.find()) {
                    String portalVersionInfo = m.group(1);
                    // Group 4 of VERSION_REGEX is parsed as the version, e.g. "8.0" gives 8.0,
                    // which passes the 7.1 threshold.
                    portalVersion = Double.valueOf(m.group(4));
                    LOG.debug("Found version info: " + portalVersionInfo);
                    LOG.debug("Found version: " + portalVersion);
                } else {
                    LOG.warn("Could not retrieve version info. Page response: " + pageResponse);
                }
            }
        }
        return portalVersion >= 7.1;
    }

    /**
     * Pings the remote Portal server for status information.
     *
     * @return Whether the ping was successful.
     */
    @Override
    public boolean ping() {
        boolean success = false;
        String requestPath = getWebServiceURL();
        BrowserHeadless.Response response = pingBrowser.loadURLAndWait(requestPath);
        int status = response.getCode();
        // The body is read before the status check so it can be logged on failure.
        String xml = response.getDocumentAsString();
        success = (status == 200);
        if (!success) {
            LOG.error("Ping to " + requestPath + " failed.");
            LOG.error("Page content: " + xml);
        } else {
            try {
                // A 200 whose body does not parse as a PingResponse still counts as a failed ping,
                // and no PING event is sent.
                PingResponse ppr = new PingResponse(new StringReader(xml));
                Bus.getInstance().sendEvent(BusEvent.Type.PING, "pingResponse", ppr);
            }
            catch (Exception e) {
                LOG.error("Ping to " + requestPath + " generated exception: ", e);
                success = false;
                LOG.error("Ping xml response: " + xml);
            }
        }
        return success;
    }

    /**
     * Get the underlying headless browser.
     * @return Browser object associated with this connection.
     */
    public BrowserHeadless getBrowser() {
        return browser;
    }
}

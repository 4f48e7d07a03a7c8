package com.lannobex.portalspy.browser;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebResponse;

import java.lang.reflect.Field;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The SSOConnection interface for basic authentication.
 */
public class BasicAuthConnection implements SSOConnection {

    private static final Log LOG = LogFactory.getLog(BasicAuthConnection.class);

    /**
     * Initialize a new BasicAuthConnection.
     *
     * @param url URL of the server to log into.
     * @throws SSOException if the URL cannot be parsed.
     */
    public BasicAuthConnection(String url) throws SSOException {
        this.url = url;
        try {
            URL u = new URL(url);
            host = u.getHost();
            // getPort returns -1 when the URL has no explicit port, and AuthScope treats -1 as any
            // port, so the credentials then apply to every port on this host.
            port = u.getPort();
        }
        catch (Exception e) {
            LOG.error(e);
            throw new SSOException(e);
        }
    }

    private void addBasicCredentialsToBrowser(String username, String password, WebClient browser) {
        CredentialsProvider cp = browser.getCredentialsProvider();
        AuthScope authscope = new AuthScope(host, port);
        Credentials credentials = new UsernamePasswordCredentials(username, password);
        // Credentials must be in place before the page fetch in login, since that fetch is what
        // answers the challenge.
        cp.setCredentials(authscope, credentials);
        CloseableHttpClient httpClient = browser.getBrowserConnection().getHttpClient();
        // the internal client keeps its own credentials provider, so replace it via reflection
        if (httpClient.getClass().getName().endsWith("InternalHttpClient")) {
            try {
                Class c = httpClient.getClass();
                Field f = c.getDeclaredField("credentialsProvider");
                f.setAccessible(true);
                f.set(httpClient, cp);
            } catch (Exception e) {
                LOG.error(e);
            }
        }
    }

    /**
     * Perform a login and return the resulting connection.
     *
     * @param username The user name.
     * @param password The password.
     * @return The browser's connection.
     * @throws SSOException if the login fails.
     */
    @Override
    public WebConnection login(String username, String password) throws SSOException {
        final WebClient browser = new WebClient();
        addBasicCredentialsToBrowser(username, password, browser);
        try {
            Page page = browser.getPage(url);
            WebResponse resp = page.getWebResponse();
            LOG.debug("Status code: " + resp.getStatusCode());
            LOG.debug("Status message: " + resp.getStatusMessage());
            LOG.debug("Response: " + resp.getContentAsString());
            if (resp.getStatusCode() == 401) {
                // This exception is caught just below and wrapped in another SSOException, like
                // any other fetch failure.
                throw new SSOException("Basic authentication refused: " + resp.getStatusMessage());
            }
        }
        catch (Exception e) {
            LOG.error(e);
            throw new SSOException(e);
        }
        return browser.getBrowserConnection();
    }

    protected String url;

    protected String host;

    private int port;

    public static void main(String[] args) throws Exception {
        System.out.println(String.class.getName());
    }
}

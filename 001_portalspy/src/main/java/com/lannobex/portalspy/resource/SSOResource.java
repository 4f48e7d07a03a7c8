package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.browser.SSOConnection;
import com.lannobex.portalspy.browser.SSOException;
import com.lannobex.portalspy.browser.SSOWebConnection;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages connections to a web page that uses basic HTML FORM authentication.
 * This single sign-on resource allows portal instances to connect via any
 * browser connection with the same session.
 */
public class SSOResource
	extends PortalResource<SSOConnection>
	implements BusListener {
	private String url;
	private String formName;
	private String usernameField;
	private String passwordField;
	private boolean initiateToSSOForm = false;
	private boolean disableJavascript = false;
	/**
	 * Insertion order is kept for the toString listing and the connection. The constructor and
	 * setParameters ignore null and store the given map by reference, not a copy.
	 */
	private Map<String, String> parameters = new LinkedHashMap<String, String>();
	
	private static final long serialVersionUID = 1L;
	private static final transient Log LOG = LogFactory.getLog(SSOResource.class);
	private static final transient EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
		BusEvent.Type.RESOURCE_REMOVE, BusEvent.Type.RESOURCE_CLOSE);
	
	/**
	 * Not serialized. Null means no live session; open() creates it once and reuses it.
	 */
	private transient SSOConnection connection;	
	
	/**
	 * Default constructor creates an empty resource.
	 */
	public SSOResource() {
		this(null);
	}
	
	/**
	 * Creates a new resource with a display name.
	 * 
	 * @param displayName A resource name
	 */
	public SSOResource(String displayName) {
		super(displayName);
	}

	/**
	 * Creates a new resource with all fields
	 * 
	 * @param displayName A resource name
	 * @param url A login URL
	 * @param formName The name of the login form to use
	 * @param usernameField The name of the username form field
	 * @param passwordField The name of the password form field
	 * @param parameters Any extra connection parameters
	 */
	public SSOResource(
		String displayName,
		String url,
		String formName,
		String usernameField,
		String passwordField,
		boolean initiateToSSOForm,
		boolean disableJavascript,
		Map<String, String> parameters) {
		super(displayName);
		this.url = url;
		this.formName = formName;		
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		this.initiateToSSOForm = initiateToSSOForm;
		this.disableJavascript = disableJavascript;
		if (parameters != null)
			this.parameters = parameters;
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#open()
	 */
	@Override
	public SSOConnection open()
		throws ResourceException {
		return open(url);
	}
	
	/**
	 * Opens a connection to a given url. 
	 * 
	 * @param url A URL
	 * @return An SSO connection
	 * @throws ResourceException
	 */
	public SSOConnection open(String url)
		throws ResourceException {
		LOG.debug("SSOResource.open() called. Connection: " + connection);
		
		// With initiateToSSOForm set, the url argument is ignored and the session always starts at
		// the configured login URL.
		String initialURL = initiateToSSOForm ? this.url : url;
		// Only the first call builds a connection. Later calls return the existing one even if a
		// different url is passed.
		if (connection == null) {
			// open a connection
			
			// make sure basic properties are there
			if (initialURL == null ||
				usernameField == null || passwordField == null) {
				String message = "Cannot open due to null resource property.";				
				LOG.error(message);
				throw new ResourceException(message);
			}
			
			// connect..
			try {
				// The connection takes an "enable" flag, so the stored disable option is inverted
				// here.
				connection = 
					new SSOWebConnection(initialURL, formName, usernameField,
						passwordField, !disableJavascript, parameters);
			} catch (SSOException e) {				
				LOG.error(e);
				throw new ResourceException(e);
			} 

			// listen for portal instances going away
			Bus.getInstance().addListener(this);
			
			// The open flag and the notification come last, so listeners never see a resource
			// without a connection.
			open = true;
			openNotify();				
		}
		return connection;
	}

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#close()
	 */
	@Override
	public void close() {
		// TODO should probably delete all children.
		if (connection != null) {
			// the web connection will handle everything	
			connection = null;
		}
		// Runs even when already closed, so each close call sends another close notification.
		Bus.getInstance().removeListener(this);
		open = false;
		closeNotify();
	}

	/**
	 * Gets the login URL
	 * 
	 * @return A URL
	 */
	public String getURL() {
		return url;
	}

	
	/**
	 * Sets the URL for the login page
	 * 
	 * @param url A URL
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Gets the web form name
	 * 
	 * @return A form name
	 */
	public String getFormName() {
		return formName;
	}
	
	/**
	 * Checks an option to use the main login URL or to follow through to
	 * the SSO form.
	 * @return true if the connection starts at the SSO form URL
	 */
	public boolean isInitiateToSSOForm() {
		return initiateToSSOForm;
	}

	/**
	 * Sets an option to use the main login URL or to follow through to
	 * the SSO form.
	 */
	public void setInitiateToSSOForm(boolean initiateToSSOForm) {
		this.initiateToSSOForm = initiateToSSOForm;
	}
	
	/**
	 * Checks whether Javascript is disabled for the connection
	 * 
	 * @return true if Javascript is disabled
	 */
	public boolean isDisableJavascript() {
		return disableJavascript;
	}

	
	/**
	 * Sets whether Javascript is disabled for the connection
	 * 
	 * @param disableJavascript true to disable Javascript
	 */
	public void setDisableJavascript(boolean disableJavascript) {
		this.disableJavascript = disableJavascript;
	}

	/**
	 * Sets the name of the web form to fill out for the login
	 * 
	 * @param formName A form name
	 */
	public void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * Gets the name of the username form field
	 * 
	 * @return A username field name
	 */
	public String getUsernameField() {
		return usernameField;
	}
	
	/**
	 * Sets the name of the username form field
	 * 
	 * @param usernameField A username field name
	 */
	public void setUsernameField(String usernameField) {
		this.usernameField = usernameField;
	}


	/**
	 * Gets the name of the password form field
	 * 
	 * @return A password field name
	 */
	public String getPasswordField() {
		return passwordField;
	}


	/**
	 * Sets the name of the password form field
	 * 
	 * @param passwordField A password field name
	 */
	public void setPasswordField(String passwordField) {
		this.passwordField = passwordField;
	}

	/**
	 * Gets any other extra listed parameters as a Map
	 * 
	 * @return A Map
	 */
	public Map<String, String> getParameters() {
		nullParamCheck();
		return parameters;
	}

	/**
	 * Sets any other extra listed parameters for the login
	 * 
	 * @param parameters A Map of parameter names to values; null is ignored
	 */
	public void setParameters(Map<String, String> parameters) {
		if (parameters != null)
			this.parameters = parameters;
	}
	
	/**
	 * Deletes the resource and detaches any dependent portal instances.
	 */
	@Override
	public void delete()
		throws ResourceException {
		super.delete();
		
		ResourceManager rm = ResourceManager.getInstance();
		
		// Detach dependent portal contexts
		for (PortalInstanceResource pir : (List<PortalInstanceResource>) (List) rm.listResources(PortalInstanceResource.class)) {
			// Instances pointing at this SSO resource lose the link rather than keeping a dangling
			// id.
			if (uid.equals(pir.getSSOID())) 
				pir.setSSOID(null);
		}
	}

	/**
	 * Fixes up null parameters if necessary
	 */
	private void nullParamCheck() {
		// Keeps getParameters and toString from returning or iterating a null map.
		if (parameters == null) {
			parameters = new LinkedHashMap<String, String>();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("URL: " + url + "\n");
		sb.append("Form name: " + formName + "\n");
		sb.append("Username field: " + usernameField + "\n");
		sb.append("Password field: " + passwordField + "\n");
		// Printed as "enable", the inverse of the stored option.
		sb.append("Enable Javascript: " + !disableJavascript + "\n");
		sb.append("Extra params: \n");
		nullParamCheck();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			sb.append("\t" + entry + "\n");
		}
		return sb.toString();
	}
	
	//
	// BusListener methods
	//

	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.event.BusListener#listenForEvents()
	 */
	@Override
	public EnumSet<BusEvent.Type> listenForEvents() {
		// Only removals and closes matter, since they are what can leave this session with no
		// users.
		return SUPPORTED_EVENTS;
	}


	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.event.BusListener#listenOnEDT()
	 */
	@Override
	public boolean listenOnEDT() {
		// Asks to be called off the Swing event dispatch thread.
		return false;
	}


	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.event.BusListener#handleEvent(com.lannobex.portalspy.event.BusEvent)
	 */
	@Override
	public void handleEvent(BusEvent event) {
		// Events about other resource types are ignored.
		if (PortalInstanceResource.class.equals(event.getArg("portalResourceType"))) {
			// remove if orphaned
			boolean orphaned = true;
			try {
				// Only open portal instances keep the session alive; closed ones sharing this SSO
				// id do not.
				for (Object resource : ResourceManager.getInstance().listOpenResources(PortalInstanceResource.class)) {
					PortalInstanceResource pir = (PortalInstanceResource) resource;
					if (uid.equals(pir.getSSOID())) {
						orphaned = false;
						break;
					}
				}
			} catch (ResourceException e) {
				// If the lookup fails, orphaned stays true and the session is closed.
				LOG.error(e);
			}
			
			if (orphaned) {
				// close() also unregisters this listener, so no further events arrive until the
				// next open().
				close();
			}
		}
	}
}

/*
 * Base class for resources that are stored through ResourceManager and announced on the event Bus.
 * Each instance gets a UID and a registration date when it is created, and the UID is the key
 * under which ResourceManager caches and stores it. Subclasses supply open and close, which hand
 * back their access object, and they can call openNotify and closeNotify to send RESOURCE_OPEN and
 * RESOURCE_CLOSE events. Resources sort by sortValue and then by registration date, and two
 * resources count as equal when their toString text matches.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.static015.ReflectionUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PortalResource<T> implements Serializable, Comparable {

	public final static String EVENT_ARG_KEY_RESOURCE = "portalResource";
	public final static String EVENT_ARG_KEY_RESOURCE_TYPE = "portalResourceType";
	public final static String EVENT_ARG_KEY_UID = "uid";

	private static final Log LOG = LogFactory.getLog(PortalResource.class);

	private static final long serialVersionUID = 0x01L;

	private String displayName;
	private Date registered;
	/**
	 * Short.MAX_VALUE is the default, so a resource whose sort value was never set sorts after any
	 * resource given a smaller value.
	 */
	protected int sortValue = Short.MAX_VALUE;

	/**
	 * Set by the field initializer, so each new instance gets a fresh UID through either
	 * constructor, while a deserialized instance keeps its stored UID.
	 */
	protected String uid = UniqueIDFactory.makeUID();

	/**
	 * Transient, so a resource restored from the store always starts as not open until a
	 * subclass's open sets it.
	 */
	protected transient boolean open = false;

	public PortalResource() {
		this(null);
	}

	/**
	 * @param displayName
	 */
	public PortalResource(String displayName) {
		this.displayName = displayName;
		// This timestamp breaks ties in compareTo and also appears in toString, so it takes part
		// in equals.
		this.registered = new Date();
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the registration date
	 */
	public Date getRegistered() {
		return registered;
	}

	public int getSortValue() {
		return sortValue;
	}

	public void setSortValue(int sortValue) {
		this.sortValue = sortValue;
	}

	public String getUID() {
		return uid;
	}

	public void save() throws ResourceException {
		save(true);
	}

	public void save(boolean notify) throws ResourceException {
		// Stores the resource and puts it in the shared cache; with notify false, no Bus event is
		// sent for the save.
		ResourceManager.getInstance().saveResource(this, notify);
	}

	public void delete() throws ResourceException {
		ResourceManager.getInstance().deleteResource(this);
	}

	/**
	 * Open the resource and return whatever the convenient means of access is,
	 * e.g. JMX connection, perhaps an open file descriptor.
	 */
	public abstract T open() throws ResourceException;

	/**
	 * Let those in the know know about the resource opening.
	 */
	protected void openNotify() {
		BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_OPEN);
		event.setArg(EVENT_ARG_KEY_RESOURCE, this);
		// The runtime class is sent here, whereas closeNotify and ResourceManager reduce it to the
		// PortalInstanceResource or WEMResource family.
		event.setArg(EVENT_ARG_KEY_RESOURCE_TYPE, this.getClass());
		event.setArg(EVENT_ARG_KEY_UID, uid);
		Bus.getInstance().sendEvent(event);
	}

	/**
	 * Close the resource.
	 */
	public abstract void close();

	/**
	 * Let those in the know know about the resource closing.
	 */
	protected void closeNotify() {
		BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_CLOSE);

		Class clazz = getClass();
		// Any subclass is reported as its family base type, so listeners only need to match
		// PortalInstanceResource or WEMResource.
		if (PortalInstanceResource.class.isAssignableFrom(clazz))
			clazz = PortalInstanceResource.class;
		else if (WEMResource.class.isAssignableFrom(clazz))
			clazz = WEMResource.class;

		// The close event carries only the type and UID, with no EVENT_ARG_KEY_RESOURCE argument.
		event.setArg(EVENT_ARG_KEY_RESOURCE_TYPE, clazz);
		event.setArg(EVENT_ARG_KEY_UID, uid);
		Bus.getInstance().sendEvent(event);
	}

	/**
	 * Required for Comparable.
	 */
	@SuppressWarnings("unchecked")
	public int compareTo(Object o) {
		if (!(o instanceof PortalResource)) {
			LOG.warn("Can't compare portal resource to non portal resource.");
			return 0;
		}

		PortalResource pr = (PortalResource) o;
		int retval = 0;
		if (sortValue < pr.getSortValue())
			retval = -1;
		else if (sortValue > pr.getSortValue())
			retval = 1;

		// On equal sort values the earlier registration comes first, and equal dates give 1. For
		// example, with both at 5 and a registered before b, a.compareTo(b) is -1 and
		// b.compareTo(a) is 1.
		if (retval == 0)
			retval = registered.before(pr.getRegistered()) ? -1 : 1;

		return retval;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("UID: " + uid + "\n");
		sb.append("Display Name: " + displayName + "\n");
		sb.append("Registered: " + registered + "\n");
		sb.append("Open: " + open + "\n");
		sb.append("Sort Value: " + sortValue + "\n");
		return sb.toString();
	}

	public boolean equals(Object obj) {
		if (obj instanceof PortalResource) {
			PortalResource pr = (PortalResource) obj;
			// Compares the full toString output (UID, name, date, open flag, sort value, plus any
			// text a subclass appends), so a change to any of these changes equality.
			return pr.toString().equals(this.toString());
		}

		return false;
	}
	
	public PortalResource clone() throws CloneNotSupportedException {
		// A null result from the reflective bean copy is reported as CloneNotSupportedException.
		PortalResource retval = (PortalResource)ReflectionUtils.cloneBean(this);
		if (retval == null) throw new CloneNotSupportedException();
		
		return retval;
	}
}

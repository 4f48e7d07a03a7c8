/*
 * Holds the user's metrics filter settings as one shared instance, loaded from DBManager under a
 * fixed key, or created with defaults and stored there when nothing can be retrieved. Per-cluster
 * maps keep the chosen portlet types and instances, plus flags saying whether each cluster's
 * selection is ignored. While a flag is true, every METRICS_AVAILABLE event on the Bus replaces
 * that cluster's list with the types or instances from the arriving MetricsModel. Setters change
 * memory only; save() persists the object and then broadcasts METRICS_FILTER_UPDATE, and clear()
 * resets defaults before saving.
 */
package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.PortletInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.DBManager;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class collects all the various filter options to be presented to the
 * user. Like the viewer, it saves and restores itself on demand.
 */
public class MetricsFilter implements Serializable, BusListener {

	/**
	 * Guards the lazy creation in getInstance so that only one thread loads or creates the filter.
	 */
	private static final Object FILTER_LOCK = new Object();
	/**
	 * Key under which the whole filter is stored in and retrieved from DBManager.
	 */
	private static final String FILTER_KEY = "MetricsFilter";
	private static final Log LOG = LogFactory.getLog(MetricsFilter.class);
	/**
	 * The only event type this listener asks for; handleEvent relies on that event carrying the
	 * clusterID and metricsReport arguments.
	 */
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet
			.of(BusEvent.Type.METRICS_AVAILABLE);

	private static final long serialVersionUID = 1L;

	/**
	 * True for a brand-new filter and false after clear(), as set by init.
	 */
	private boolean filterDataset;

	private boolean customDateRange;

	/**
	 * init sets this to 10 by default.
	 */
	private int datasetLimit;

	private DateRange dateRange;

	/**
	 * init sets both dates to the current time; setDateRange recomputes them, or the date setters
	 * replace them directly.
	 */
	private Date fromDate;

	private Date toDate;
	private String currentClusterID;


	public enum DateRange {
		ALL, WEEK, MONTH, MONTH_TO_DATE, THREE_MONTHS, SIX_MONTHS, YEAR, YEAR_TO_DATE;
		public String getDisplayName() {
			// All eight constants have a case, so the empty default is always replaced.
			String retval = "";
			switch (this) {
			case ALL:
				retval = "All dates";
				break;
			case WEEK:
				retval = "1 week";
				break;
			case MONTH:
				retval = "1 month";
				break;
			case THREE_MONTHS:
				retval = "3 months";
				break;
			case SIX_MONTHS:
				retval = "6 months";
				break;
			case YEAR:
				retval = "1 year";
				break;
			case MONTH_TO_DATE:
				retval = "Month-to-date";
				break;
			case YEAR_TO_DATE:
				retval = "Year-to-date";
				break;
			}
			return retval;
		}
	}
	/**
	 * Selected portlet instances per cluster ID; handleEvent overwrites a cluster's entry while
	 * its ignore flag is true.
	 */
	private Map<String, List<PortletInfo>> portletInstanceFilter = new HashMap<String, List<PortletInfo>>();

	private Map<String, List<AssetInfo>> portletTypeFilter = new HashMap<String, List<AssetInfo>>();
/**
 * Ignore flags per cluster ID; ignoreInstanceFilter and ignoreTypeFilter treat an absent key as
 * true and store that value.
 */
private Map<String, Boolean> portletInstanceFilterIgnore = new HashMap<String, Boolean>();

	private Map<String, Boolean> portletTypeFilterIgnore = new HashMap<String, Boolean>();

	/**
	 * Static, so it is never written out with the serialized object; it only caches the instance
	 * returned by getInstance.
	 */
	private transient static MetricsFilter filter;

	/**
	 * The inner null check stops a second thread that waited on the lock from loading again. A
	 * failed retrieval is logged as a warning and handled like an empty store.
	 */
	public static MetricsFilter getInstance() {
		if (filter == null) {
			synchronized (FILTER_LOCK) {
				if (filter == null) {
					DBManager dbm = DBManager.getInstance();
					MetricsFilter mf = null;
					try {
						mf = (MetricsFilter) dbm
								.retrieveObject(FILTER_KEY);
					} catch (Exception e) {
						LOG.warn(e);
					}
					// mf is null here either because nothing was stored or because retrieval
					// threw.
					if (mf == null) {
						mf = new MetricsFilter();
						try {
							dbm
									.storeObject(FILTER_KEY,
											mf);
						} catch (Exception e) {
							LOG.error(e);
						}
					}
					// Assigned even when storing failed, so the application still works with the
					// in-memory filter.
					filter = mf;
				}
			}
		}
		return filter;
	}

	/**
	 * Private, so getInstance (or deserialization) is the only way an instance comes into being.
	 */
	private MetricsFilter() {
		init(true);
		Bus.getInstance().addListener(this);
	}

	/**
	 * For every cluster already known, init sets both ignore flags back to true but leaves the
	 * selected lists alone. The next metrics report for that cluster then overwrites those lists
	 * in handleEvent.
	 */
	private void init(boolean firstTime) {
		filterDataset = firstTime;
		customDateRange = false;
		datasetLimit = 10;
		dateRange = DateRange.ALL;
		fromDate = new Date();
		toDate = new Date();
		for (String clusterID : new HashSet<String>(portletTypeFilterIgnore
				.keySet()))
			portletTypeFilterIgnore.put(clusterID, true);
		for (String clusterID : new HashSet<String>(portletInstanceFilterIgnore
				.keySet()))
			portletInstanceFilterIgnore.put(clusterID, true);
	}

	/**
	 * Deserialization does not run this class's constructor, so the restored filter re-registers
	 * itself on the Bus here, or it would never receive metrics events.
	 */
	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		Bus.getInstance().addListener(this);
	}

	public EnumSet<BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	public boolean listenOnEDT() {
		return false;
	}

	/**
	 * For a cluster not seen before, the ignore methods create true flags, so the first report
	 * fills both lists. For example, after setIgnoreTypeFilter("c1", false), later reports for
	 * "c1" leave its type list as the user left it.
	 */
	@SuppressWarnings("unchecked")
	public void handleEvent(BusEvent event) {
		LOG.debug("handling event " + event);
		String clusterID = (String) event.getArg("clusterID");
		MetricsModel model = (MetricsModel) event.getArg("metricsReport");
		if(ignoreTypeFilter(clusterID))portletTypeFilter.put(clusterID,
			model.getPortletTypes());
		if(ignoreInstanceFilter(clusterID))portletInstanceFilter.put(clusterID, model
			.getPortletInstances());
	}


	/**
	 * A store failure is only logged; the update event is still sent, so listeners react to the
	 * in-memory settings.
	 */
	public void save() {
		try {
			DBManager.getInstance().storeObject(FILTER_KEY, this);
		} catch (Exception e) {
			LOG.error(e);
		}
		Bus.getInstance().sendEvent(BusEvent.Type.METRICS_FILTER_UPDATE);
	}

	/**
	 * Passing false makes filterDataset false, unlike a freshly created filter.
	 */
	public void clear() {
		init(false);
		save();
	}

	public void setPortletInstanceFilter(String clusterID, List<PortletInfo> portletInstanceIDs) {
		portletInstanceFilter.put(clusterID, portletInstanceIDs);
	}

	/**
	 * Reading the flag for an unknown cluster records true as a side effect.
	 */
	public boolean ignoreInstanceFilter(String clusterID) {
		Boolean ignore = portletInstanceFilterIgnore.get(clusterID);
		if(ignore==null) {
			ignore = true;
			portletInstanceFilterIgnore.put(clusterID, ignore);
		}
		return ignore;
	}
	
	
	public void setIgnoreInstanceFilter(String clusterID, boolean ignore) {
		portletInstanceFilterIgnore.put(clusterID, ignore);
	}
	

	public boolean ignoreTypeFilter(String clusterID) {
		Boolean ignore = portletTypeFilterIgnore.get(clusterID);
		if(ignore==null) {
			ignore = true;
			portletTypeFilterIgnore.put(clusterID, ignore);
		}
		return ignore;
	}
	
	public void setIgnoreTypeFilter(String clusterID, boolean ignore) {
		portletTypeFilterIgnore.put(clusterID, ignore);
	}

	
		/**
		 * Returns the live stored list, creating and storing an empty one when none exists, so
		 * changes made by the caller alter the filter itself.
		 */
		public List<PortletInfo> getPortletInstanceFilter(String clusterID) {
		List<PortletInfo> retval = portletInstanceFilter.get(clusterID);
		if(retval==null) {
			retval = new ArrayList<PortletInfo>();
			portletInstanceFilter.put(clusterID, retval);
		}
		return retval;
	}



	/**
	 * Collects the type UIDs of the selected instances; several instances of one type collapse
	 * into a single entry.
	 */
	public Set<String> getPortletInstanceFilterTypeIDs(String clusterID) {
		Set<String> retval = new HashSet<String>();
		for (PortletInfo pmd : getPortletInstanceFilter(clusterID)) {
			retval.add(pmd.getTypeUID());
		}
		return retval;
	}

	public void setPortletTypeFilter(String clusterID, List<AssetInfo> portletTypes) {
		portletTypeFilter.put(clusterID, portletTypes);
	}

	public List<AssetInfo> getPortletTypeFilter(String clusterID) {
		List<AssetInfo> retval = portletTypeFilter.get(clusterID);
		if(retval==null) {
			retval = new ArrayList<AssetInfo>();
			portletTypeFilter.put(clusterID, retval);
		}
		return retval;
	}


	/**
	 * The UIDs of the selected types as a set, built from the same live list that
	 * getPortletTypeFilter returns.
	 */
	public Set<String> getPortletTypeFilterIDs(String clusterID) {
		Set<String> retval = new HashSet<String>();
		for (AssetInfo type : getPortletTypeFilter(clusterID)) {
			retval.add(type.getUID());
		}
		return retval;
	}

	public boolean isFilterDataset() {
		return filterDataset;
	}

	public void setFilterDataset(boolean filterDataset) {
		this.filterDataset = filterDataset;
	}

	public int getDatasetLimit() {
		return datasetLimit;
	}

	public void setDatasetLimit(int datasetLimit) {
		this.datasetLimit = datasetLimit;
	}

	public boolean isCustomDateRange() {
		return customDateRange;
	}

	public void setCustomDateRange(boolean customDateRange) {
		this.customDateRange = customDateRange;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		// The dates are recomputed only when the range changes, so choosing the same range again
		// keeps the older dates. ALL has no case and leaves the dates as they were. A null
		// argument that differs from the current range makes the switch throw
		// NullPointerException.
		if (this.dateRange != dateRange) {

			switch (dateRange) {
			case WEEK: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				// Example: called on a Wednesday at 14:30, fromDate becomes the previous Wednesday
				// at 14:30.
				cal.add(Calendar.WEEK_OF_YEAR, -1);
				fromDate = cal.getTime();
			}
				break;
			case MONTH: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				// Calendar clamps the day, so going back one month from March 31 gives the last
				// day of February.
				cal.add(Calendar.MONTH, -1);
				fromDate = cal.getTime();
			}
				break;
			case THREE_MONTHS: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				cal.add(Calendar.MONTH, -3);
				fromDate = cal.getTime();
			}
				break;
			case SIX_MONTHS: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				cal.add(Calendar.MONTH, -6);
				fromDate = cal.getTime();
			}
				break;
			case YEAR: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				cal.add(Calendar.YEAR, -1);
				fromDate = cal.getTime();
			}
				break;
			case MONTH_TO_DATE: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				cal.set(Calendar.DAY_OF_MONTH, 1);
				// The hour is set to 1, so fromDate is 01:00 on the first day rather than
				// midnight; from the 15th at 14:30 it becomes the 1st at 01:00:00.000.
				cal.set(Calendar.HOUR_OF_DAY, 1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				fromDate = cal.getTime();
			}
				break;
			case YEAR_TO_DATE: {
				Calendar cal = Calendar.getInstance();
				toDate = cal.getTime();
				cal.set(Calendar.DAY_OF_YEAR, 1);
				cal.set(Calendar.HOUR_OF_DAY, 1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				fromDate = cal.getTime();
			}
				break;
			}
			this.dateRange = dateRange;
		}
	}

	public Date getFromDate() {
		return fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	/**
	 * EnumSet iterates in declaration order, so callers receive all eight ranges from ALL to
	 * YEAR_TO_DATE.
	 */
	public static Collection getDateRanges() {
		return EnumSet.allOf(DateRange.class);
	}



					public String getCurrentClusterID() {
						return currentClusterID;
					}
					
					/**
					 * Returns null when no cluster ID is set or when the lookup throws
					 * ResourceException, which is logged; the cast assumes the resource is a
					 * PortalClusterResource.
					 */
					public PortalClusterResource getCurrentCluster() {
							
					PortalClusterResource retval = null;
					if(currentClusterID!=null)
						try {
							retval = (PortalClusterResource) ResourceManager.getInstance().getResource(currentClusterID);
						} catch (ResourceException e) {
							LOG.warn(e);
						}
			
						return retval;
				}
					public void setCurrentClusterID(String currentClusterID) {
						this.currentClusterID = currentClusterID;
					}


}

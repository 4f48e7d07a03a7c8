/*
 * Builds one XML metrics report in a temporary file on a daemon thread, so the caller can collect
 * it later. The constructor opens the temp file. run writes a root tag whose attributes carry the
 * agent's settings. It then gathers the report IDs: historical ones only when since is null or
 * falls before today, plus the live collector's ID. It loads each report from the shared cache or
 * from Reporter and keeps reports that have an element dated on or after since. While doing so it
 * builds portlet metadata, then writes that block, then the kept reports, and closes the file.
 * getResult reads the file back, so it should run only after run has finished.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.StringUtils;
import com.epicentric.metrics.MetricsConstants;
import com.epicentric.metrics.agent.MetricsAgent;
import com.epicentric.metrics.agent.MetricsDBAgent;
import com.epicentric.metrics.agent.Reporter;
import com.epicentric.metrics.data.MetricsReport;
import com.epicentric.metrics.data.MetricsReportElement;
import com.epicentric.page.PageManager;
import com.epicentric.portalbeans.PortalBeanManager;
import com.lannobex.portalspy.adapter.server.fixed015.CacheManager;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.PortletInfo;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.external.PortletManager;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;

/**
 * Gather all the specified metrics reports and return them in one giant XML result.
 */
public class MetricsRequest extends LongRunningRequest {

    /**
     * Name of the shared cache that maps Integer report IDs to MetricsReport objects; only
     * historical reports are stored in it, never the live collector's report.
     */
    static final String METRICS_REPORT_CACHE = "metricsReports";

    private static final LogWrapper LOG = new LogWrapper(MetricsRequest.class);

    /**
     * A null value disables the date filter and pulls in every historical report.
     */
    private Date since = null;
    
    private File tempFile = null;
    /**
     * Stays null if the temp file could not be created or opened; run checks this before writing
     * anything.
     */
    private PrintStream fileStream = null; 
    
    
    /**
     * An IOException here is only logged, so construction always succeeds; run then detects the
     * failure through the null fileStream.
     */
    public MetricsRequest(Date since) {
        this.since = since;
        try {
            tempFile = File.createTempFile("siterise", null);
            fileStream = new PrintStream(new FileOutputStream(tempFile));
        }
        catch (IOException ioe) {
            LOG.error(ioe);
        }
    }
    
    @Override
    public void run() {

        LOG.debug("metrics report start");

        // Without a stream nothing is written and the thread ends at once.
        if (fileStream == null) {
            LOG.warning("Can't create temp file stream for Siterise metrics report!");
            return;
        }
        
        // The root element is left open here so that the metadata attributes below can be appended
        // to it; it is closed by the ">" printed after them.
        fileStream.println("<?xml version=\"1.0\"?>\n" + 
                      "<report xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                      "       xsi:schemaLocation=\"http://vendor.example report.xsd\"\n" +
                      "       xmlns=\"http://vendor.example\" ");


        MetricsAgent ma = MetricsAgent.getInstance();

        /* Add report metadata, like collection interval */
        boolean metricsEnabled = ma.isMetricsEnabled();
        int reportInterval = ma.getReportInterval();
        int persistInterval = ma.getPersistenceInterval();
        int persistThreshold = ma.getPersistenceThreshold();
        // The nextReport attribute is left out entirely when the agent has no report date.
        String nextReport = (ma.getReportDate() != null) ?  MetricsConstants.DATE_FORMATTER.format(ma.getReportDate()) : null;

        fileStream.print("metricsEnabled=\"" + metricsEnabled + "\" ");
        fileStream.print("reportInterval=\"" + reportInterval + "\" ");
        fileStream.print("persistenceInterval=\"" + persistInterval + "\" ");
        fileStream.print("persistenceThreshold=\"" + persistThreshold + "\" ");
        if (nextReport != null)
            fileStream.print("nextReport=\"" + nextReport + "\" ");
        fileStream.print(">\n");


        Map portletInfo = new HashMap();

        /* Need to preserve the chronological order of reports, so handle them in an array list */
        List chronologicalReports = new ArrayList();

        // The TreeSet removes IDs that appear in both historical sources and iterates in ascending
        // ID order, which sets the order in which reports reach chronologicalReports.
        Set reportIDs = new TreeSet();

        // The year is compared first, so a since value from last year counts as before today even
        // when its day of year is higher than today's; a since value on today's date adds no
        // historical IDs.
        if (since != null) {

            /* If 'since' falls on today, only the current in-memory report is needed */
            Calendar cal = Calendar.getInstance();
            int today = cal.get(Calendar.DAY_OF_YEAR);
            int thisYear = cal.get(Calendar.YEAR);
            cal.setTime(since);
            int sinceDay = cal.get(Calendar.DAY_OF_YEAR);
            int sinceYear = cal.get(Calendar.YEAR);
            
            if (sinceYear < thisYear || (sinceYear == thisYear && sinceDay < today)) {
                reportIDs.addAll(MetricsDBAgent.getHistoricalLogReportIds());
                reportIDs.addAll(MetricsDBAgent.getHistoricalReportIdsAndIntervals().keySet());
            }
        }
        else {
            reportIDs.addAll(MetricsDBAgent.getHistoricalLogReportIds());
            reportIDs.addAll(MetricsDBAgent.getHistoricalReportIdsAndIntervals().keySet());
        }

        // The live collector's ID is added in every case, so the current data is always
        // considered.
        reportIDs.add(new Integer(ma.getReportId()));
    
        Set portletsNotFound = new HashSet();
        Iterator i = reportIDs.iterator();

        while (i.hasNext()) {
            Integer id = (Integer)i.next();
            int reportid = id.intValue();

            // Negative IDs are skipped and never looked up.
            if (reportid < 0)
                continue;

            MetricsReport report = (MetricsReport)CacheManager.getInstance().getCache(METRICS_REPORT_CACHE).get(id);
                
            if (report == null) {
                try {
                    report = Reporter.getMetricsReport(reportid);
                    // Caching here lets later requests reuse historical reports without loading
                    // them again.
                    if (report != null && reportid != ma.getReportId()) // Don't cache the in-memory collector! the data will be wiped out
                        CacheManager.getInstance().getCache(METRICS_REPORT_CACHE).put(id, report);
                }
                catch (NullPointerException npe) {
                    // A NullPointerException from the reporter is treated as a missing report:
                    // report stays null and the ID contributes nothing.
                    LOG.warning("Metrics report failed for report ID " + reportid);   
                    // and we'll just ignore the report.
                }
            }
                
            if (report != null) {
            
                LOG.debug("Metrics report succeeded for report ID " + reportid);       

                Iterator j = report.iterator();
                    
                while (j.hasNext()) {
    
                    MetricsReportElement reportEl = (MetricsReportElement) j.next();
    
                    /* Filter date before incorporating it into the collection */
                    

                    LOG.debug("Preparing to fetch date object: " + reportEl.getAttribute("ReportDate"));
                    // Date is cast directly; a java.sql.Timestamp, as a Date subclass, passes the
                    // cast and is narrowed just below.
                    Date reportDate = (Date) reportEl.getAttribute("ReportDate");
                    
                    /* convert to a plain date object if we have a timestamp */
                    if (reportDate instanceof Timestamp)
                    {
                        Timestamp t = (Timestamp)reportDate; // Change type from Date to Timestamp ...
                        reportDate = new Date(t.getTime() + t.getNanos() / 1000000); // ... then change type back from Timestamp to Date (lose nanos)
                        LOG.debug("Converted from timestamp.");
                    }
                                            
                    LOG.debug("Report date: " + reportDate);

                    /* If we're checking things chronologically, ensure that reportDate isn't older than specified date */
                    if (reportDate != null) {
                        // since.compareTo(reportDate) <= 0 keeps elements dated at or after since;
                        // elements with no ReportDate are dropped in every case.
                        if (since == null || since.compareTo(reportDate) <= 0) {
                            LOG.debug("Report passed date check.");
                            /* Add portlet metadata as we encounter it */
                            /* Assumes first key is portlet UID */
                            Iterator k = reportEl.getChildren("PortletUsage").iterator();
                            while (k.hasNext()) {
                                MetricsReportElement portletReportEl = (MetricsReportElement) k.next();
                                // The portlet UID is taken from the first key of each PortletUsage
                                // element.
                                Attribute key = (Attribute) portletReportEl.getKeys().get(0);
    
                                PortletInfo pi = new PortletInfo();
                                    
                                String puid = (String) key.getValue();
                                    
                                /* If we can't find this portlet any longer, don't look for it again */
                                if (portletsNotFound.contains(puid)) 
                                    continue;

                                pi.setUID(puid);
        
                                try {
                                    // Any failure from here on, such as a lookup returning
                                    // something other than a StandardPortlet, lands in the catch
                                    // below.
                                    StandardPortlet p = (StandardPortlet)PortletManager.getInstance().getObjectFromUID(pi.getUID());
    
                                    pi.setFriendlyID(p.getFriendlyID());
                                    pi.setTitle(p.getTitle());
                                    pi.setKind(p.getPortletKind());
                                    pi.setSpecies(p.getPortletType().getPortletServiceProvider().getName());
                                    pi.setTypeTitle(p.getPortletType().getTitle());
                                    pi.setTypeUID(p.getPortletType().getUID());
    
                                    // The descriptor ID is resolved only for portal bean portlets;
                                    // other species leave it unset.
                                    if (pi.getSpecies().equals("PORTALBEAN")) {
                                        pi.setDescriptor(PortalBeanManager.getBeanByUID(p.getPortletSpi().getID()).getDescriptorID());
                                    }
                                }
                                catch (Exception e) {
                                    // Recording the UID in portletsNotFound skips later lookups of
                                    // the same UID, and continue keeps the portlet out of
                                    // portletInfo.
                                    LOG.warning(e.getClass().getName() + ": Portlet " + pi.getUID() + " not found in system. Skipping.");
                                    /* mark that we could not find this portlet, and don't look for it again */
                                    portletsNotFound.add(pi.getUID());
                                    continue;
                                }

                                // Keyed by UID, so a portlet seen in several reports yields one
                                // metadata entry, the last one built.
                                portletInfo.put(pi.getUID(), pi);
                            }
    
                            /* Record the metrics report */
                            if (!chronologicalReports.contains(report))
                                chronologicalReports.add(report);
                        }
                    }
                }
            }
        }

        // One call fetches user counts for all collected UIDs; the result is read as a map from
        // UID to Integer.
        Map numUsers = PageManager.getInstance().getNumUsersOfAllPortlets(portletInfo.keySet());

        // The metadata block is written only when at least one portlet resolved.
        if (portletInfo.size() > 0) {
            /* Write the portlet metadata as a big block up-front */
            fileStream.println("<portletmetadata>");
            for (Iterator i1 = portletInfo.values().iterator(); i1.hasNext(); ) {
                PortletInfo pi = (PortletInfo)i1.next();
                Integer val = (Integer) numUsers.get(pi.getUID());
                // Portlets with no entry in numUsers keep whatever user count PortletInfo starts
                // with.
                if (val != null)
                    pi.setNumUsers(val.intValue());
                fileStream.println(pi.toXML());
                fileStream.flush();
            }
            fileStream.println("</portletmetadata>");
            fileStream.flush();
        }

        /* Preserve chronological order by outputting historical reports in ArrayList order */
        for (Iterator i1 = chronologicalReports.iterator(); i1.hasNext(); ) {
            MetricsReport report = (MetricsReport)i1.next();
            // Removing the "epi:" prefix puts the report elements into the default namespace
            // declared on the root element.
            fileStream.print(StringUtils.replace(MetricsUtils.toXML(report), "epi:", ""));
            fileStream.flush();
        }

        fileStream.println("</report>");
        fileStream.flush();
        // Closing the stream here is what makes the full document readable by getResult.
        fileStream.close();

        LOG.debug("metrics report end");
    }

    /**
     * Called before run has finished, this may return an incomplete document.
     */
    @Override
    public Object getResult() {
        // An empty string is returned whenever reading the file throws.
        String retval = "";
        try {
            retval = FileUtils.textFileToString(tempFile);
        }
        catch (Exception e) {
            LOG.error(e);
        }
        return retval;
    }
}

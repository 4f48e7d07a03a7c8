/*
 * Parses one cluster's metrics report XML into in-memory tables and serves them, filtered, to a
 * metrics viewer. The constructor builds a JDOM tree, and parse() fills the portlet metadata, the
 * per-portlet and per-type daily view series and the user install counts. Cluster-level series are
 * read lazily from the kept root element and cached unfiltered. Each public getter reapplies the
 * MetricsFilter settings at call time: type and instance selection for this cluster ID, a date
 * window and an optional top-N cut ranked by value. The static mergeReports splices the cluster
 * elements of a stored report into a newly fetched one as plain text.
 */
package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.PortletInfo;
import com.lannobex.portalspy.framework.ThreadSafeDateFormat;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;

public class MetricsModel {

    private static final Log LOG = LogFactory.getLog(MetricsModel.class);

    /* Fixed prefix of every report; the root element's remaining attributes follow it */
    private static final String METRICS_REPORT_HEADER = "<?xml version=\"1.0\"?>\n<report xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n       xsi:schemaLocation=\"http://vendorxml.example report.xsd\"\n       xmlns=\"http://vendorxml.example\" ";

    /**
     * Unfiltered cluster-level series per metric enum name. getClusterMetricData fills each one on
     * first request and never clears it, which stays valid because root is only set in the
     * constructor.
     */
    private Map<String,Map<Date,Integer>> clusterMetricCache = new HashMap<>();

    /**
     * Maps each portlet uid to its view counts, keyed by the day before each report close.
     * TreeMaps are used so the days iterate in order.
     */
    private Map<String,Map<Date,Integer>> portletHits  = new HashMap<>();
    /**
     * Holds the same views per typeUID and is filled by parse(). The public type getters rebuild
     * type series from portletHits instead.
     */
    private Map<String,Map<Date,Integer>> portletTypeHits  = new HashMap<>();
    /**
     * Maps each portlet uid to its metadata. It also defines which portlets' hit rows parse()
     * accepts.
     */
    private Map<String,PortletInfo> portletMetaData = new HashMap<>();

    private Map<String,AssetInfo> portletTypeTitles = new HashMap<>();

    /**
     * Tallies per kind and per species over every portletinfo element, duplicates included. The
     * public getters recount from portletMetaData with filters applied.
     */
    private Map<String,Integer> localVsRemote = new HashMap<>();
    private Map<String,Integer> portalBeanVsJSR = new HashMap<>();


    /**
     * Maps each portlet uid to its install count and holds only counts above zero.
     */
    private Map<String,Integer> numUsers = new HashMap<>();

    /**
     * parse() always replaces these defaults; a report lacking the attributes fails the
     * constructor instead.
     */
    private boolean metricsEnabled = true;
    private int reportInterval = 24;
    private int persistenceInterval = 5;
    private int persistenceThreshold = 100;
    private Date nextReportTime;

    /**
     * One formatter is shared by all instances for both parsing and formatting timestamps. The
     * pattern includes a zone, so parsed values are absolute instants.
     */
    private static final DateFormat DATE_PARSER = new ThreadSafeDateFormat("MM/dd/yyyy HH:mm:ss z");

    /**
     * Kept after construction because getClusterMetricData reads cluster series from it lazily.
     */
    private Element root;
    private String clusterID;

    /**
     * Taken from MetricsFilter.getInstance(). Its settings are read on every getter call, so
     * changes take effect without rebuilding the model.
     */
    private MetricsFilter filter = MetricsFilter.getInstance();

    /**
     * Parsing happens once here. Any failure, including a missing required attribute, is logged
     * and rethrown as IllegalArgumentException, so a constructed model always has its root and
     * tables filled.
     */
    public MetricsModel(String clusterID, String reportXML) {
        this.clusterID = clusterID;
        try {
            SAXBuilder builder = new SAXBuilder();
            // External entities and external DTD loading are turned off before build, so the
            // report text is parsed on its own without fetching anything it references.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(new StringReader(reportXML));
            this.root = doc.getRootElement();
            parse();
        } catch(Exception e) {
            LOG.error("1", e);
            throw new IllegalArgumentException("Unreadable metrics report", e);
        }
    }

    private void parse() {
        // These four root attributes are required: a missing one throws NullPointerException and a
        // non-numeric interval throws NumberFormatException, and either fails the constructor.
        // metricsEnabled becomes false for any text other than true, ignoring case.
        metricsEnabled = Boolean.parseBoolean(root.getAttribute("metricsEnabled").getValue());
        reportInterval = Integer.parseInt(root.getAttribute("reportInterval").getValue());
        persistenceInterval = Integer.parseInt(root.getAttribute("persistenceInterval").getValue());
        persistenceThreshold = Integer.parseInt(root.getAttribute("persistenceThreshold").getValue());

        // nextReport is optional. An unparsable value is logged and leaves nextReportTime null,
        // which getNextReportTimeString shows as an empty string.
        if(root.getAttribute("nextReport") != null) {
            try {
                nextReportTime = DATE_PARSER.parse(root.getAttribute("nextReport").getValue());
            } catch(Exception e) {
                LOG.error("2", e);
            }
        }


        // Every portletinfo element anywhere in the tree is read before any portlet element, so
        // hit rows match metadata wherever each element sits in the document.
        for(Iterator i = root.getDescendants(new ElementFilter("portletinfo")); i.hasNext() ; ) {
            Element piEl = (Element)i.next();
            PortletInfo pi = new PortletInfo();
            // uid, kind, friendlyID, title and species are required here; descriptor, type,
            // typeTitle and typeUID may be absent and are then stored as null.
            pi.setUID(piEl.getAttribute("uid").getValue());
            pi.setKind(piEl.getAttribute("kind").getValue());
            pi.setFriendlyID(piEl.getAttribute("friendlyID").getValue());
            pi.setTitle(piEl.getAttribute("title").getValue());
            pi.setSpecies(piEl.getAttribute("species").getValue());
            pi.setDescriptor((piEl.getAttribute("descriptor") != null ? piEl.getAttribute("descriptor").getValue() : null));
            pi.setType((piEl.getAttribute("type") != null ? piEl.getAttribute("type").getValue() : null));
            pi.setTypeTitle((piEl.getAttribute("typeTitle") != null ? piEl.getAttribute("typeTitle").getValue() : null));
            pi.setTypeUID((piEl.getAttribute("typeUID") != null ? piEl.getAttribute("typeUID").getValue() : null));

            // A non-numeric numUsers is logged as a warning and setNumUsers is skipped, so the
            // PortletInfo keeps whatever count it starts with.
            try {
                pi.setNumUsers(Integer.parseInt(piEl.getAttribute("numUsers").getValue()));
            } catch(NumberFormatException nfe) {
                LOG.warn(nfe);
            }

            // A repeated uid replaces the earlier entry, while the kind and species tallies below
            // still count both elements.
            portletMetaData.put(pi.getUID(),pi);

            // Type titles are keyed by typeUID, which may be null. When several instances share a
            // type, the last one read supplies its title.
            AssetInfo typeTitleInfo = new AssetInfo();
            typeTitleInfo.setUID(pi.getTypeUID());
            typeTitleInfo.setTitle(pi.getTypeTitle());
            portletTypeTitles.put(typeTitleInfo.getUID(),typeTitleInfo);

            String kind = pi.getKind();
            // Increments the tally for this kind, starting at 0 for a new kind; three elements of
            // one kind leave that key at 3.
            int current = (localVsRemote.get(kind) != null ? localVsRemote.get(kind) : 0);
            localVsRemote.put(kind,++current);

            String species = pi.getSpecies();
            current = (portalBeanVsJSR.get(species) != null ? portalBeanVsJSR.get(species) : 0);
            portalBeanVsJSR.put(species,++current);

            int userInstalls = pi.getNumUsers();
            // Only positive install counts are recorded, so portlets with zero users never appear
            // in the user data.
            if(userInstalls > 0) {
                numUsers.put(pi.getUID(),userInstalls);
                pi.getTypeUID();
            }
        }

        // One Calendar is reused for every row. setTime resets it each time, so no shift carries
        // over between rows.
        Calendar cal = Calendar.getInstance();
        for(Iterator i = root.getDescendants(new ElementFilter("portlet")); i.hasNext() ; ) {
            Element portletEl = (Element)i.next();
            String portletID = portletEl.getAttribute("portletuid").getValue();

            // Rows for portlets without a portletinfo entry are skipped. This keeps later
            // portletMetaData lookups on hit keys from returning null.
            if(portletMetaData.get(portletID) == null) {
                continue;
            }

            String title = portletMetaData.get(portletID).getTitle();
            String typeUID = portletMetaData.get(portletID).getTypeUID();
            // A missing or empty views attribute counts as 0, and such rows add nothing. A
            // non-numeric value throws and fails the constructor.
            int views = (portletEl.getAttribute("views")!=null && !"".equals(portletEl.getAttribute("views").getValue()) ? Integer.parseInt(portletEl.getAttribute("views").getValue()) : 0);
            if(views > 0) {
                Date date = null;
                // The timestamp comes from the enclosing element's reportclose attribute. A row
                // whose date does not parse is dropped without logging.
                String reportClose = portletEl.getParentElement().getAttribute("reportclose").getValue();

                try {
                    date = DATE_PARSER.parse(reportClose);
                } catch(Exception e) {
                    continue;
                }
                // Attribute the views to the day before the report close
                cal.setTime(date);
                // A report closing at 00:10 on day 12 is filed under 00:10 on day 11. Keys keep
                // the time of day, so closes at different times on one day make separate keys.
                cal.add(Calendar.DATE,-1);
                date = cal.getTime();
                Map<Date,Integer> viewSeries = portletHits.get(portletID);
                if(viewSeries == null) {
                    viewSeries = new TreeMap<>();
                    portletHits.put(portletID,viewSeries);
                }
                // Views for the same portlet and key are summed, so 4 and then 6 gives 10.
                int previousViews = (viewSeries.get(date) != null ? viewSeries.get(date) : 0);
                viewSeries.put(date,previousViews + views);

                // The same views are also summed per typeUID. Instances with a null typeUID share
                // one null-keyed series.
                Map<Date,Integer> typeViewSeries = portletTypeHits.get(typeUID);
                if(typeViewSeries == null) {
                    typeViewSeries = new TreeMap<>();
                    portletTypeHits.put(typeUID,typeViewSeries);
                }
                previousViews = (typeViewSeries.get(date) != null ? typeViewSeries.get(date) : 0);
                typeViewSeries.put(date,previousViews + views);
            }
        }
    }

    /**
     * Returns one series per requested metric, keyed by its display name. An empty argument list
     * gives an empty map, and two metrics with the same display name leave only the later one.
     */
    public Map<String,Map<Date,Integer>> getClusterMetricData(MetricsViewerFX.ClusterMetric ... metrics) {
        Map<String,Map<Date,Integer>> col = new java.util.LinkedHashMap<>(); // in the metrics' order: the table's column titles
        Calendar cal = Calendar.getInstance();

        for(MetricsViewerFX.ClusterMetric metric : metrics) {
            String enumName = metric.toString();
            String displayName = MetricsViewerFX.getDisplayName(enumName);
            String xmlName = MetricsViewerFX.getXMLName(enumName);

            // The cache holds the unfiltered series per enum name, so the date filter below can
            // change between calls without a rebuild.
            Map<Date,Integer> series = clusterMetricCache.get(enumName);

            if (series == null) {
                series = new TreeMap<>();
                // Only direct children of the root are scanned, and only those carrying
                // reportclose contribute a point.
                for(Element child : root.getChildren()) {
                    Attribute amount = child.getAttribute(xmlName);
                    Attribute time = child.getAttribute("reportclose");

                    if(time != null) {
                        Date date = null;
                        try {
                            date = DATE_PARSER.parse(time.getValue());
                        } catch (Exception e) {
                            LOG.error("4", e);
                            continue;
                        }
                        // Attribute the value to the day before the report close
                        cal.setTime(date);
                        cal.add(Calendar.DATE, -1);
                        date = cal.getTime();
                        // A missing, empty or non-numeric value yields 0, so every dated child
                        // adds a point. Two children with the same shifted time keep the later
                        // value.
                        Integer value = 0;
                        if(amount != null && !"".equals(amount.getValue())) {
                            try {
                                value = Integer.valueOf(amount.getValue());
                            } catch (NumberFormatException nfe) {
                                LOG.error("NFE parsing value of attribute " + xmlName, nfe);
                            }
                        }
                        series.put(date,value);
                    }
                }
                clusterMetricCache.put(enumName,series);
            }

            /* Perform filtering */
            if(filter.getDateRange() != MetricsFilter.DateRange.ALL || filter.isCustomDateRange()) {
                // Filtering works on a copy, so the cached series stays complete. A day before
                // fromDate is dropped and a day equal to it is kept; with a custom range, a day at
                // or after toDate is dropped too, so toDate is exclusive.
                Map<Date, Integer> filteredSeries = new TreeMap<>(series);
                for (Map.Entry<Date,Integer> entry : series.entrySet()) {
                    Date day = entry.getKey();
                    // Without a custom range only this lower bound applies.
                    if(filter.getFromDate().compareTo(day) > 0) {
                        filteredSeries.remove(day);
                    } else if(filter.isCustomDateRange() && filter.getToDate().compareTo(day) <= 0) {
                        filteredSeries.remove(day);
                    }
                }
                series = filteredSeries;
            }

            col.put(displayName,series);
        }

        return col;
    }

    /**
     * Keeps install counts of portlets that pass both this cluster's type selection and its
     * instance selection. Either check is bypassed when the filter says to ignore it for
     * clusterID. Every numUsers key has metadata, since parse adds both together.
     */
    private Map<String,Integer> getFilteredNumUserData() {
        Map<String,Integer> retval = new HashMap<>();
        for (Map.Entry<String, Integer> entry : numUsers.entrySet()) {
            String portletID = entry.getKey();
            PortletInfo pmd = portletMetaData.get(portletID);
            String portletTypeUID = pmd.getTypeUID();
            if(!filter.ignoreTypeFilter(clusterID) && !filter.getPortletTypeFilterIDs(clusterID).contains(portletTypeUID)) {
                LOG.debug("TYPE MISS for " + portletTypeUID + "...skipping");
                continue;
            }
            if(!filter.ignoreInstanceFilter(clusterID) && !filter.getPortletInstanceFilter(clusterID).contains(pmd)) {
                LOG.debug("INSTANCE MISS for " + portletID + "...skipping");
                continue;
            }

            retval.put(portletID,entry.getValue());
        }
        return retval;
    }

    /**
     * Sums the filtered install counts per typeUID, so two instances of one type with 3 and 4
     * users give 7.
     */
    public Map<String,Integer> getNumUserTypeData() {
        Map<String,Integer> retval = new HashMap<>();

        for (Map.Entry<String, Integer> entry : getFilteredNumUserData().entrySet()) {
            String typeUID = portletMetaData.get(entry.getKey()).getTypeUID();
            int typeSum = (retval.get(typeUID) != null ? retval.get(typeUID) : 0);

            retval.put(typeUID,typeSum + entry.getValue());
        }

        /* Filtering */
        if(filter.isFilterDataset() && retval.size() > filter.getDatasetLimit()) {
            // When a dataset limit applies and is exceeded, entries are ranked highest first
            // through a TreeMap whose comparator never returns 0 for distinct keys. Equal totals
            // therefore stay as separate entries instead of merging. With limit 2 and totals a=5,
            // b=9, c=1, b and a are kept.
            Map<String,Integer> topNRetval = new TreeMap<>((s1,s2) -> {
                int compval = 0;
                if(!s1.equals(s2)) {
                    int one = retval.get(s1);
                    int two = retval.get(s2);
                    compval = (one < two ? 1 : -1);
                }
                return compval;
            });
            topNRetval.putAll(retval);
            // Clearing must come after putAll, because the comparator reads the totals from retval
            // while entries are inserted.
            retval.clear();

            // The kept entries go back into a HashMap, so the result holds the top entries but not
            // their rank order.
            int i = 0;
            for(Map.Entry<String, Integer> entry : topNRetval.entrySet()) {
                if(i++ < filter.getDatasetLimit()) {
                    retval.put(entry.getKey(),entry.getValue());
                }
            }
        }

        return retval;
    }

    /**
     * Replaces each typeUID with its title from portletTypeTitles. The list follows the map's
     * iteration order.
     */
    public List<Pair<String, Integer>> getNumUserTypeDataWithTitles() {
        List<Pair<String, Integer>> retval = new ArrayList<>();

        for(Map.Entry<String, Integer> entry: getNumUserTypeData().entrySet()) {
            retval.add(Pair.of(getPortletTypeTitle(entry.getKey()),entry.getValue()));
        }

        return retval;
    }

    /**
     * Replaces each portlet uid with its title, in the map's iteration order.
     */
    public List<Pair<String, Integer>> getNumUserDataWithTitles() {
        List<Pair<String, Integer>> retval = new ArrayList<>();

        for(Map.Entry<String, Integer> entry: getNumUserData().entrySet()) {
            retval.add(Pair.of(getPortletTitle(entry.getKey()),entry.getValue()));
        }

        return retval;
    }

    /**
     * Applies the top-N cut to the filtered install counts. retval is a new map from
     * getFilteredNumUserData, so clearing it touches no model state.
     */
    public Map<String,Integer> getNumUserData() {
        Map<String,Integer> retval = getFilteredNumUserData();

        /* Filtering */
        if(filter.isFilterDataset() && retval.size() > filter.getDatasetLimit()) {
            TreeMap<String,Integer> topNRetval = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    int retval = 0;
                    if(!s1.equals(s2)) {
                        // The comparator reads numUsers, which holds the same value as the
                        // filtered map for every key ranked here.
                        int one = numUsers.get(s1);
                        int two = numUsers.get(s2);
                        retval = (one < two ? 1 : -1);
                    }
                    return retval;
                }
            });
            topNRetval.putAll(retval);
            retval.clear();

            int i = 0;
            for(Map.Entry<String, Integer> entry : topNRetval.entrySet()) {
                if(i++ < filter.getDatasetLimit()) {
                    retval.put(entry.getKey(),entry.getValue());
                }
            }
        }

        return retval;
    }

    /**
     * Counts filtered portlets per species, recomputed on each call from portletMetaData so the
     * current filter applies. A duplicated uid counts once here.
     */
    public Map<String,Integer> getPortalBeanVsJSRData() {
        Map<String,Integer> retval = new HashMap<>();

        for(PortletInfo pi : portletMetaData.values()) {
            /* Filtering */
            String portletID = pi.getUID();
            String portletTypeUID = pi.getTypeUID();
            if(!filter.ignoreTypeFilter(clusterID) && !filter.getPortletTypeFilterIDs(clusterID).contains(portletTypeUID)) {
                LOG.debug("TYPE MISS for " + portletTypeUID + "...skipping");
                continue;
            }
            if(!filter.ignoreInstanceFilter(clusterID) && !filter.getPortletInstanceFilter(clusterID).contains(pi)) {
                LOG.debug("INSTANCE MISS for " + portletID + "...skipping");
                continue;
            }

            String species = pi.getSpecies();
            int current = (retval.get(species) != null ? retval.get(species) : 0);
            ++current;
            retval.put(species,current);
        }

        return retval;
    }

    /**
     * Counts filtered portlets per kind in the same way, one count per distinct uid.
     */
    public Map<String,Integer> getLocalVsRemoteData() {
        Map<String,Integer> retval = new HashMap<>();

        for(PortletInfo pi : portletMetaData.values()) {
            /* Filtering */
            String portletID = pi.getUID();
            String portletTypeUID = pi.getTypeUID();
            if(!filter.ignoreTypeFilter(clusterID) && !filter.getPortletTypeFilterIDs(clusterID).contains(portletTypeUID)) {
                LOG.debug("TYPE MISS for " + portletTypeUID + "...skipping");
                continue;
            }
            if(!filter.ignoreInstanceFilter(clusterID) && !filter.getPortletInstanceFilter(clusterID).contains(pi)) {
                LOG.debug("INSTANCE MISS for " + portletID + "...skipping");
                continue;
            }

            String kind = pi.getKind();
            int current = (retval.get(kind) != null ? retval.get(kind) : 0);
            ++current;
            retval.put(kind,current);
        }

        return retval;
    }

    /**
     * Pairs each type's total views in the filtered window with its title.
     */
    public List<Pair<String, Integer>> getPortletTypeHitSumsDataWithTitles() {
        List<Pair<String, Integer>> retval = new ArrayList<>();

        for(Map.Entry<String, Integer> entry: getPortletTypeHitSumsData().entrySet()) {
            retval.add(Pair.of(getPortletTypeTitle(entry.getKey()),entry.getValue()));
        }

        return retval;
    }

    /**
     * Totals are taken after the type-level top-N cut, so when that cut is on, at most the dataset
     * limit of types appear.
     */
    public Map<String,Integer> getPortletTypeHitSumsData() {
        return getFilteredSums(getPortletTypeHitsData());
    }

    public List<Pair<String, Map<Date, Integer>>> getPortletTypeHitsDataWithTitles() {
        List<Pair<String, Map<Date, Integer>>> retval = new ArrayList<>();

        for(Map.Entry<String, Map<Date, Integer>> entry: getPortletTypeHitsData().entrySet()) {
            retval.add(Pair.of(getPortletTypeTitle(entry.getKey()),entry.getValue()));
        }

        return retval;
    }

    /**
     * Type series are rebuilt from the filtered per-portlet hits, so instance selection and the
     * date window also shape type totals. Each portlet's views are added into its type's TreeMap
     * per key, so two instances with 3 and 5 on one key give 8.
     */
    public Map<String,Map<Date,Integer>> getPortletTypeHitsData() {
        Map<String,Map<Date,Integer>> retval = new HashMap<>();

        /* Apply user-specified filtering parameters */
        Map<String,Map<Date,Integer>> filteredHits = getFilteredHits();

        for(Map.Entry<String,Map<Date,Integer>> entry : filteredHits.entrySet()) {
            String portletID = entry.getKey();

            String portletTypeUID = portletMetaData.get(portletID).getTypeUID();

            Map<Date,Integer> filteredTypeSeries = retval.get(portletTypeUID);
            if(filteredTypeSeries == null) {
                filteredTypeSeries = new TreeMap<>();
                retval.put(portletTypeUID,filteredTypeSeries);
            }

            for(Map.Entry<Date,Integer> e2 : entry.getValue().entrySet()) {
                Date day = e2.getKey();
                int views = e2.getValue();
                int current = filteredTypeSeries.get(day) != null ? filteredTypeSeries.get(day) : 0;

                filteredTypeSeries.put(day,(views + current));
            }
        }

        // Types are ranked by their total over the filtered window, taken from filteredSums, and
        // the same top-N cut as above keeps the largest.
        if(filter.isFilterDataset() && retval.size() > filter.getDatasetLimit()) {
            /* Filtering */
            final Map<String,Integer> filteredSums = getFilteredSums(retval);
            TreeMap<String,Map<Date,Integer>> topNRetval = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    int retval = 0;
                    if(!s1.equals(s2)) {
                        int one = filteredSums.get(s1);
                        int two = filteredSums.get(s2);
                        retval = (one < two ? 1 : -1);
                    }
                    return retval;
                }
            });
            topNRetval.putAll(retval);
            retval.clear();

            int i = 0;
            for(Map.Entry<String, Map<Date, Integer>> entry : topNRetval.entrySet()) {
                if(i++ < filter.getDatasetLimit()) {
                    retval.put(entry.getKey(),entry.getValue());
                }
            }
        }

        return retval;
    }

    public List<Pair<String, Integer>> getPortletHitSumsDataWithTitles() {
        List<Pair<String, Integer>> retval = new ArrayList<>();

        for(Map.Entry<String, Integer> entry: getPortletHitSumsData().entrySet()) {
            retval.add(Pair.of(getPortletTitle(entry.getKey()),entry.getValue()));
        }

        return retval;
    }

    public Map<String,Integer> getPortletHitSumsData() {
        return getFilteredSums(getPortletHitsData());
    }

    /**
     * Replaces portlet uids with titles. getPortletTitle needs each uid in portletMetaData, which
     * holds for every key of portletHits.
     */
    public List<Pair<String, Map<Date, Integer>>> getPortletHitsDataWithTitles() {
        List<Pair<String, Map<Date, Integer>>> retval = new ArrayList<>();

        for(Map.Entry<String, Map<Date, Integer>> entry: getPortletHitsData().entrySet()) {
            retval.add(Pair.of(getPortletTitle(entry.getKey()),entry.getValue()));
        }

        return retval;
    }

    /**
     * When no date window applies, the returned series are the same TreeMaps stored in
     * portletHits, so a caller that changes them changes the model.
     */
    public Map<String,Map<Date,Integer>> getPortletHitsData() {
        Map<String,Map<Date,Integer>> retval = getFilteredHits();

        if(filter != null && filter.isFilterDataset() && retval.size() > filter.getDatasetLimit()) {
            /* Filtering */
            final Map<String,Integer> filteredSums = getFilteredSums(retval);
            TreeMap<String,Map<Date,Integer>> topNRetval = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    int retval = 0;
                    if(!s1.equals(s2)) {
                        int one = filteredSums.get(s1);
                        int two = filteredSums.get(s2);
                        retval = (one < two ? 1 : -1);
                    }
                    return retval;
                }
            });
            topNRetval.putAll(retval);
            retval.clear();

            int i = 0;
            for(Map.Entry<String, Map<Date, Integer>> entry : topNRetval.entrySet()) {
                if(i++ < filter.getDatasetLimit()) {
                    retval.put(entry.getKey(),entry.getValue());
                }
            }
        }

        return retval;
    }

    /**
     * Returns a new list on each call, sorted by PortletInfo's natural order.
     */
    public List<PortletInfo> getPortletInstances() {
        List<PortletInfo> retval = new ArrayList<>(portletMetaData.values());
        Collections.sort(retval);
        return retval;
    }

    /**
     * uid must have been read from a portletinfo element; for an unknown uid, get returns null and
     * the call throws NullPointerException.
     */
    public String getPortletTitle(String uid) {
        return portletMetaData.get(uid).getTitle();
    }

    /**
     * Selects instances whose typeUID matches any given type's UID. Unlike the no-argument form,
     * the result follows portletMetaData's iteration order and is not sorted.
     */
    public List<PortletInfo> getPortletInstances(List<AssetInfo> portletTypes) {
        List<String> typeUIDs = new ArrayList<>();
        List<PortletInfo> instances = new ArrayList<>();

        for(AssetInfo pai : portletTypes) {
            typeUIDs.add(pai.getUID());
        }

        for(PortletInfo pmd : portletMetaData.values()) {
            if(typeUIDs.contains(pmd.getTypeUID())) {
                instances.add(pmd);
            }
        }

        return instances;
    }

    /**
     * Returns one entry per distinct typeUID, sorted by AssetInfo's natural order.
     */
    public List<AssetInfo> getPortletTypes() {
        List<AssetInfo> retval = new ArrayList<>(portletTypeTitles.values());
        Collections.sort(retval);
        return retval;
    }

    public String getPortletTypeTitle(String uid) {
        return portletTypeTitles.get(uid).getTitle();
    }

    public String getFilterTitle() {
        return getFilterTitle(true,true,true);
    }

    /**
     * Joins the active filter descriptions with " / ", giving for example "Top 10", then the
     * range's display name, then "Selected portlets" when all three apply. It returns an empty
     * string when none applies, and the date part appears only when the range is not ALL.
     */
    public String getFilterTitle(boolean topNFilter, boolean dateFilter, boolean portletFilters) {
        StringBuilder retval = new StringBuilder("");

        if(topNFilter && filter.isFilterDataset()) {
            retval.append("Top ").append(filter.getDatasetLimit());
        }

        if(dateFilter && filter.getDateRange() != MetricsFilter.DateRange.ALL) {
            if(retval.length() > 0) {
                retval.append(" / ");
            }
            retval.append(filter.getDateRange().getDisplayName());
        }

        if(portletFilters && (!filter.ignoreTypeFilter(clusterID) || !filter.ignoreInstanceFilter(clusterID))) {
            if(retval.length() > 0) {
                retval.append(" / ");
            }
            retval.append("Selected portlets");
        }
        return retval.toString();
    }

    /**
     * Applies type and instance selection, then the date window to a copied series. Under a
     * window, a portlet left with no days is dropped entirely, so it cannot show up as an empty
     * row.
     */
    private Map<String, Map<Date, Integer>> getFilteredHits() {
        /* Apply user-specified filtering parameters */
        Map<String,Map<Date,Integer>> filteredHits = new HashMap<>();
        for (Map.Entry<String,Map<Date,Integer>> entry : portletHits.entrySet()) {
            String portletID = entry.getKey();
            PortletInfo pmd = portletMetaData.get(portletID);
            String portletTypeUID = pmd.getTypeUID();
            if(!filter.ignoreTypeFilter(clusterID) && !filter.getPortletTypeFilterIDs(clusterID).contains(portletTypeUID)) {
                LOG.debug("TYPE MISS for " + portletTypeUID + "...skipping");
                continue;
            }
            if(!filter.ignoreInstanceFilter(clusterID) && !filter.getPortletInstanceFilter(clusterID).contains(pmd)) {
                LOG.debug("INSTANCE MISS for " + portletID + "...skipping");
                continue;
            }

            Map<Date,Integer> s = entry.getValue();

            /* Perform filtering */
            if(filter.getDateRange() != MetricsFilter.DateRange.ALL || filter.isCustomDateRange()) {
                Map<Date, Integer> clonedSeries = new TreeMap<>(s);
                for (Map.Entry<Date, Integer> dataItem : s.entrySet()) {
                    Date day = dataItem.getKey();
                    if(filter.getFromDate().compareTo(day) > 0) {
                        clonedSeries.remove(day);
                    } else if(filter.isCustomDateRange() && filter.getToDate().compareTo(day) <= 0) {
                        clonedSeries.remove(day);
                    }
                }

                if(clonedSeries.size() == 0) {
                    continue;
                }

                s = clonedSeries;
            }

            filteredHits.put(portletID,s);
        }
        return filteredHits;
    }

    private Map<String, Integer> getFilteredSums(Map<String, Map<Date, Integer>> filteredHits) {
        /* Generate sums for each series */
        Map<String,Integer> filteredSums = new HashMap<>();
        // Reduces each series to the sum of its values; an empty series gives 0.
        for(Map.Entry<String, Map<Date,Integer>> entry : filteredHits.entrySet()) {
            int total = 0;
            String portletID = entry.getKey();
            Map<Date,Integer> series = entry.getValue();
            for(int count : series.values()) {
                total += count;
            }
            filteredSums.put(portletID,total);
        }
        return filteredSums;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public void setMetricsEnabled(boolean enabled) {
        this.metricsEnabled = enabled;
    }

    public int getReportInterval() {
        return reportInterval;
    }

    public int getPersistenceInterval() {
        return persistenceInterval;
    }

    public void setPersistenceInterval(int persistenceInterval) {
        this.persistenceInterval = persistenceInterval;
    }

    public int getPersistenceThreshold() {
        return persistenceThreshold;
    }

    public void setPersistenceThreshold(int persistenceThreshold) {
        this.persistenceThreshold = persistenceThreshold;
    }

    public Date getNextReportTime() {
        return nextReportTime;
    }

    public String getNextReportTimeString() {
        return nextReportTime != null ? DATE_PARSER.format(nextReportTime) : "";
    }

    /**
     * Works on raw text, so both reports must start with the exact METRICS_REPORT_HEADER text,
     * followed by the root's attributes, a ">" and a newline. The result keeps the new report's
     * header and root attributes, then the old report's cluster elements, then the new report's
     * body and closing tag.
     */
    public static String mergeReports(String oldReport, String newReport, Date lastRetrieval) {
        // Drop the last cluster report of the old report if the last retrieval was on the same day of the year
        boolean ignoreLastReport = false;
        // The match compares Calendar.DAY_OF_YEAR of the current time with that of lastRetrieval.
        // A null lastRetrieval keeps every old cluster.
        if(lastRetrieval != null) {
            Calendar cal = Calendar.getInstance();
            int today = cal.get(Calendar.DAY_OF_YEAR);
            cal.setTime(lastRetrieval);
            int lastLoaded = cal.get(Calendar.DAY_OF_YEAR);
            ignoreLastReport = lastLoaded == today;
        }
        int lastIndex = -1;
        if(ignoreLastReport) {
            // Cutting at the last "<cluster" leaves the old report's final cluster element out of
            // the merge.
            lastIndex = oldReport.lastIndexOf("<cluster");
        }

        if(lastIndex < 0) {
            // Otherwise, or when the old report has no cluster tag, the cut falls at the closing
            // root tag, so all old clusters are kept.
            lastIndex = oldReport.indexOf("</report>");
        }

        // The search for ">\n" starts one character before the end of the fixed header, so it
        // finds the end of the root start tag after the variable attributes. Adding 2 skips past
        // the ">" and the newline.
        int chopFrom = oldReport.indexOf(">\n",METRICS_REPORT_HEADER.length() - 1) + ">\n".length();
        String oldBody = oldReport.substring(chopFrom,lastIndex);

        chopFrom = newReport.indexOf(">\n",METRICS_REPORT_HEADER.length() - 1) + ">\n".length();
        // The new report's text up to and including its root start tag comes first, then the old
        // body, then everything after that point in the new report.
        StringBuilder buf = new StringBuilder(newReport.substring(0,chopFrom));
        buf.append(oldBody);
        buf.append(newReport.substring(chopFrom));

        return buf.toString();
    }
}

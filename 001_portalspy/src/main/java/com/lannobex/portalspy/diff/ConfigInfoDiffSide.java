/*
 * Flattens a configuration category tree into two path-keyed maps, one for categories and one for
 * properties, so that a diff can match entries by path. The constructors walk the tree
 * recursively. After that the maps are only read. difference compares the property values stored
 * under one path on this side and on another side.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.static015.ConfigCategoryInfo;
import com.lannobex.portalspy.adapter.shared.static015.ConfigInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigInfoDiffSide implements DiffSide {
    private static final Log LOG = LogFactory.getLog(ConfigInfoDiffSide.class);
    /**
     * Sorted by path, so getPaths returns property paths with the same first segment next to each
     * other.
     */
    Map<String, ConfigInfo> propPaths = new TreeMap<>();
    Map<String, ConfigCategoryInfo> folderPaths = new ConcurrentHashMap<>();
    String displayName;

    public ConfigInfoDiffSide(List<ConfigCategoryInfo> topCats, String displayName) {
        this.displayName = displayName;
        for (ConfigCategoryInfo cat : topCats) {
            // Top categories get paths like '/cat'; walkPath then appends children as '/cat/sub'
            // or '/cat/prop'.
            String path = '/' + cat.getCategoryName();
            folderPaths.put(path, cat);
            walkPath(cat, path);
        }
    }

    public ConfigInfoDiffSide(ConfigCategoryInfo info, String displayName) {
        this.displayName = displayName;
        String path = '/' + info.getCategoryName();
        folderPaths.put(path, info);
        walkPath(info, path);
    }

    private void walkPath(ConfigCategoryInfo info, String path) {
        // Subcategories are recorded and recursed into, properties are stored as leaves, and any
        // other element is logged and skipped.
        for (Object item : info) {
            if (item instanceof ConfigCategoryInfo) {
                String itemPath = path + '/' + ((ConfigCategoryInfo)item).getCategoryName();
                folderPaths.put(itemPath, (ConfigCategoryInfo)item);
                walkPath((ConfigCategoryInfo)item, itemPath);
            } else if (item instanceof ConfigInfo) {
                String itemPath = path + '/' + ((ConfigInfo)item).getPropertyName();
                propPaths.put(itemPath, (ConfigInfo)item);
            } else {
                LOG.warn("Unknown info item: " + item);
            }
        }
    }

    @Override
    public Set<String> getPaths() {
        return propPaths.keySet();
    }

    @Override
    public Set<String> getFolderPaths() {
        return folderPaths.keySet();
    }

    @Override
    public Object getUserObject(String path) {
        return propPaths.get(path);
    }

    @Override
    public Object getFolderObject(String path) {
        return folderPaths.get(path);
    }

    /**
     * No-op: both maps are filled once at construction, so there is nothing to reload.
     */
    @Override
    public void refresh(String path) {
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Also a no-op, since this side needs no setup before values are compared.
     */
    @Override
    public void prepareForDiff(Set<String> commonPaths) {
    }

    @Override
    public DiffTreeTableModel.ResultType difference(String path, DiffSide rightSide) {
        // Both sides must hold a ConfigInfo under path, because both values are read below.
        ConfigInfo left = (ConfigInfo) getUserObject(path);
        ConfigInfo right = (ConfigInfo) rightSide.getUserObject(path);

        String leftValue = left.getValue();
        String rightValue = right.getValue();

        // Null values count as empty, so a null value and an empty string compare as SAME.
        if (leftValue == null) {
            leftValue = "";
        }
        if (rightValue == null) {
            rightValue = "";
        }
        if (leftValue.equals(rightValue)) {
            return DiffTreeTableModel.ResultType.SAME;
        }
        return DiffTreeTableModel.ResultType.DIFFPROPS;
    }
}

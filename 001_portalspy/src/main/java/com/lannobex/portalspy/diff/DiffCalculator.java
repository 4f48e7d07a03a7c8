/*
 * Splits the paths of two diff sides into left-only, right-only and common sets, and also keeps
 * their union grouped by first path segment. Every set is computed once in the constructor from
 * each side's getPaths. getAllPaths then flattens the groups in group order, with the paths sorted
 * inside each group.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.static015.WSConstants;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiffCalculator {
    private static final Log LOG = LogFactory.getLog(DiffCalculator.class);

    /**
     * Captures the first segment of a path that has at least two segments: '/one/two' gives 'one',
     * while '/top' does not match.
     */
    private static final Pattern PATH_TYPE = Pattern.compile("^/([^/]+)/.*$");

    private DiffSide leftSide;
    private DiffSide rightSide;
    private Set<String> leftUniquePaths = new HashSet<>();
    private Set<String> rightUniquePaths = new HashSet<>();
    private Set<String> commonPaths = new HashSet<>();

    /**
     * Groups are ordered by their position in OBJECT_TYPE_ORDER; if either key is absent from it,
     * plain string order is used instead.
     */
    private Map<String, Set<String>> allPaths = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            int retval = 0;
            if (o1 != null && o2 != null && !o1.equals(o2)) {
                int i1 = WSConstants.OBJECT_TYPE_ORDER.indexOf(o1);
                int i2 = WSConstants.OBJECT_TYPE_ORDER.indexOf(o2);

                if (i1 < 0 || i2 < 0) {
                    retval = o1.compareTo(o2);
                } else {
                    retval = (i1 == i2 ? 0 : (i1 < i2 ? -1 : 1));
                }
            }
            return retval;
        }
    });

    public Set<String> getLeftUniquePaths() {
        return leftUniquePaths;
    }

    public Set<String> getRightUniquePaths() {
        return rightUniquePaths;
    }

    public Set<String> getCommonPaths() {
        return commonPaths;
    }

    public Set<String> getAllPaths() {
        // A linked set keeps both the group order from allPaths and the sorted order within each
        // group.
        Set<String> retval = new LinkedHashSet<>();
        for (Set<String> vals : allPaths.values()) {
            retval.addAll(vals);
        }
        return retval;
    }

    public DiffSide getLeftSide() {
        return leftSide;
    }

    public DiffSide getRightSide() {
        return rightSide;
    }

    public DiffCalculator(DiffSide left, DiffSide right) {
        this.leftSide = left;
        this.rightSide = right;
        Set<String> allLeftPaths = leftSide.getPaths();
        Set<String> allRightPaths = rightSide.getPaths();
        addAllPaths(allLeftPaths);
        addAllPaths(allRightPaths);

        leftUniquePaths.addAll(allLeftPaths);
        leftUniquePaths.removeAll(allRightPaths);

        rightUniquePaths.addAll(allRightPaths);
        rightUniquePaths.removeAll(allLeftPaths);

        commonPaths.addAll(allLeftPaths);
        commonPaths.addAll(allRightPaths);

        // The union minus both unique sets leaves the intersection: left {a,b} and right {b,c}
        // give left-only {a}, right-only {c} and common {b}.
        commonPaths.removeAll(leftUniquePaths);
        commonPaths.removeAll(rightUniquePaths);
    }

    // Groups paths by their first path segment; paths without a second segment go under "singlelevel".
    private void addAllPaths(Set<String> paths) {
        // Starts as a marker root; once a new group is created, later paths that share its '/key/'
        // prefix skip the regex and go straight into that group's set.
        String lastRoot = "/#";
        Set<String> lastSet = new TreeSet<>();
        for (String path : paths) {
            if (path.startsWith(lastRoot)) {
                lastSet.add(path);
            } else {
                Matcher m = PATH_TYPE.matcher(path);
                // For example, '/one/two/three' is filed under 'one' and '/top' under
                // 'singlelevel'.
                String key = (m.matches() ? m.group(1) : "singlelevel");
                Set<String> keypaths = allPaths.get(key);
                if (keypaths == null) {
                    keypaths = new TreeSet<>();
                    allPaths.put(key, keypaths);
                    lastRoot = '/' + key + '/';
                    lastSet = keypaths;
                }
                keypaths.add(path);
            }
        }
    }

    /**
     * Prints the first segment of the sample path, 'one', as a quick check of PATH_TYPE.
     */
    public static void main(String[] args) {
        String apath = "/one/two/three/four five six/seven";
        Matcher m = PATH_TYPE.matcher(apath);
        if (m.matches()) {
            System.out.println(m.group(1));
        } else {
            System.out.println("no match");
        }
    }

}

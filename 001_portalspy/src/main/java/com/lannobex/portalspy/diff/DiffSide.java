/*
 * Contract for one side of a diff: its property and folder paths, the objects under them, and a
 * per-path comparison with another side.
 */
package com.lannobex.portalspy.diff;

import java.util.Set;

public interface DiffSide {
    Set<String> getPaths();

    Set<String> getFolderPaths();

    Object getUserObject(String path);

    Object getFolderObject(String path);

    void refresh(String path);

    String getDisplayName();

    void prepareForDiff(Set<String> commonPaths);

    DiffTreeTableModel.ResultType difference(String path, DiffSide rightSide);
}

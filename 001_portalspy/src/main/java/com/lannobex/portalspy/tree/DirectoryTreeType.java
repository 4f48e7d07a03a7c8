package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.car.LocalFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A local directory. It carries a plain FileInfo of itself ("fileInfo", where
 * ManageTree creates new files); its children are sub-directories (typeKey "folder")
 * and files carrying a LocalFileInfo ("fileInfo") marked "CarAsset" (local, editable).
 */
@SuppressWarnings("serial")
public class DirectoryTreeType extends RecursiveLoadTreeType<List<TreeType>> {

    private static final Log LOG = LogFactory.getLog(DirectoryTreeType.class);

    /** Sub-directories first, then files, each by name */
    private static final Comparator<File> DIRS_FIRST = new Comparator<File>() {
        public int compare(File f1, File f2) {
            if (f1.isDirectory() != f2.isDirectory()) {
                return f1.isDirectory() ? -1 : 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    private File dir;

    /**
     * Constructor
     * @param dir The directory
     * @param uid The uid of the resource the directory belongs to
     * @param label The label
     * @param typeKey The type key
     */
    public DirectoryTreeType(File dir, String uid, String label, String typeKey) {
        super(label, typeKey);
        this.dir = dir;
        setProperty("uid", uid);
        setProperty("fileInfo", new FileInfo(dir.getPath(), 0, dir.lastModified(), false, -1));
    }

    /**
     * Lists the directory.
     * @param recurse Whether to load the sub-directories too (their children are added to them)
     * @return The new children of this node
     */
    @Override
    public List<TreeType> load(boolean recurse) {
        File[] files = dir.listFiles();
        if (files == null) {
            LOG.warn("Cannot list directory " + dir);
            setLoaded(true);
            return Collections.emptyList();
        }
        Arrays.sort(files, DIRS_FIRST);

        String uid = (String) getProperty("uid");
        List<TreeType> retval = new ArrayList<TreeType>(files.length);
        for (File f : files) {
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                DirectoryTreeType child = new DirectoryTreeType(f, uid, f.getName(), "folder");
                if (recurse) {
                    for (TreeType tt : child.load(true)) {
                        child.add(tt);
                    }
                }
                retval.add(child);
            } else {
                LocalFileInfo fi = new LocalFileInfo(f);
                TreeType tt = new TreeType(f.getName(),
                    TreeTypes.getInstance().getKeyFromName(f.getName(), fi.getExtension(), fi.isTextFile()));
                tt.setProperty("fileInfo", fi);
                tt.setProperty("uid", uid);
                tt.setProperty("CarAsset", true);
                retval.add(tt);
            }
        }
        setLoaded(true);
        return retval;
    }
}

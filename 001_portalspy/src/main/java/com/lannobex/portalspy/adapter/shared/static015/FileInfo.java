/*
 * Describes one file by path, size, modification time, read-only flag and checksum, and derives
 * its name, extension and text status from the path on first request, caching each result. setPath
 * leaves those cached values in place; resetName clears them so the next getter recomputes from
 * the current path. Instances sort by path.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import com.lannobex.portalspy.adapter.shared.copied.WEMAdapter;

import java.io.File;
import java.io.Serializable;

public class FileInfo
    implements Serializable, Comparable
{
    public static final String FILE_INFO = "fileInfo";
    private static final long serialVersionUID = 1L;
    private long lastModified;
    private long length;
    private boolean readOnly = false;
    private String path;
    private String name;
    private String extension;
    private Boolean textFile;
    /**
     * Defaults to -1, a value outside the 0 to 2^32-1 range that FileUtils.generateChecksum
     * returns.
     */
    private long checksum = -1L;
    
    public FileInfo() { }

    public FileInfo(String path, long length, long lastModified, boolean readOnly, long checksum)
    {
        this.path = path;
        this.length = length;
        this.lastModified = lastModified;
        this.readOnly = readOnly;
        this.checksum = checksum;
    }
    
    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public long getLength() {
        return length;
    }
    public void setLength(long length) {
        this.length = length;
    }
    public long getLastModified() {
        return lastModified;
    }
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    public boolean isReadOnly() {
        return readOnly;
    }
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    
    public String getName() {
        if (name == null) {
            // A path ending in the generic resource path gets the fixed resource name; otherwise
            // FileUtils.getFileName takes the last segment, so '/a/b/notes.txt' gives 'notes.txt'.
            name = path.endsWith(WEMAdapter.GENERIC_RESOURCE_PATH) ? WEMAdapter.GENERIC_RESOURCE_NAME : FileUtils.getFileName(path);
        }
        return name;
    }

    protected void resetName() {
        extension = null;
        name = null;
        textFile = null;
    }

    /**
     * Yields the lower-cased text after the last '.', or an empty string; with '/' as separator,
     * 'Page.HTML' gives 'html' while '/dir.v2/file' gives '' because 'v2/file' contains a
     * separator.
     */
    public String getExtension() {
        if (extension == null) {
            extension = "";
            int lastIdx = path.lastIndexOf('.');
            if (lastIdx != -1) {
                String ext = path.substring(lastIdx + 1).toLowerCase();
                // make sure we didn't just get a path ending in a "." and another dir
                if (!ext.contains(File.separator)) {
                    extension = ext;
                }
            }
        }
        return extension;
    }
    
    /**
     * True when the extension is in WSConstants.TEXT_FILE_EXTENSIONS, the name is exactly README,
     * or the path ends in the generic resource path; setTextFile can preset or clear this cached
     * value.
     */
    public boolean isTextFile() {
        if (textFile == null) {
            textFile = new Boolean(    
                WSConstants.TEXT_FILE_EXTENSIONS.contains(getExtension()) 
                || "README".equals(getName())
                || path.endsWith(WEMAdapter.GENERIC_RESOURCE_PATH));  
        }
        return textFile;
    }

    protected void setTextFile(Boolean textFile) {
        this.textFile = textFile;
    }

    public int compareTo(Object o) {
        if (!(o instanceof FileInfo)) {
            return 0;
        }
        
        FileInfo fi = (FileInfo)o;
        return path.compareTo(fi.getPath());
    }
    
}

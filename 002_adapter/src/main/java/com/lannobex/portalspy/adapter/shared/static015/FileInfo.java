package com.lannobex.portalspy.adapter.shared.static015;

import java.io.File;
import java.io.Serializable;

/**
 * Bean to hold information about a file.
 */
public class FileInfo implements Serializable, Comparable
{

    public static final String FILE_INFO = "fileInfo";

    private static final long serialVersionUID = 1L;

    /**
     * name and extension are caches derived from path. setPath does not clear them, so call
     * resetName after changing the path or stale values are returned.
     */
    private String path, name, extension;
    private long length, lastModified;
    private boolean readOnly = false;
    /**
     * Stays -1 unless the five-argument constructor or setChecksum sets it.
     */
    private long checksum = -1;
    /**
     * A Boolean so that null can mean "not worked out yet"; isTextFile fills it on first use.
     */
    private Boolean textFile;

    public FileInfo()
    {
        super();
    }

    public FileInfo(String path, long length, long lastModified,
            boolean readOnly, long checksum)
    {
      super();
      this.path = path;
      this.length = length;
      this.lastModified = lastModified;
      this.readOnly = readOnly;
      this.checksum = checksum;
    }

    /**
     * @return the checksum
     */
    public long getChecksum()
    {
      return checksum;
    }

    /**
     * @param checksum
     *            the checksum to set
     */
    public void setChecksum(long checksum)
    {
      this.checksum = checksum;
    }

    /**
     * @return the length
     */
    public long getLength()
    {
        return length;
    }

    /**
     * @param length
     *            the length to set
     */
    public void setLength(long length)
    {
        this.length = length;
    }

    /**
     * @return the lastModified
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @param lastModified
     *            the lastModified to set
     */
    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * @return the readOnly
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * @param readOnly
     *            the readOnly to set
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(String path)
    {
        // Leaves the cached name, extension and text flag untouched.
        this.path = path;
    }

    /**
     * Extract and return the file name from the asset path
     *
     * @return the file name
     */
    public String getName()
    {
        // If a file name has not been set, then get it from the asset path.
        if (name == null)
        {
          // The special generic resource path gets a fixed name.
          name = (path.endsWith("/Generic/VgnExtTemp/Generic/DATA")) ?
                  "VgnExtTemplating Generic Resource" : FileUtils.getFileName(path);
        }
        return name;
    }

    /**
     * Reset the cached name, extension and text file flag.
     */
    protected void resetName()
    {
      // set these to null so they will get re-initialised when retrieved
      extension = null;
      // Clearing all three together keeps the text flag from resting on an old extension or name.
      name = null;
      textFile = null;
    }

    /**
     * @return the file extension
     */
    public String getExtension()
    {
        // If the file extension has not been set, set it and return it.
        // If there is no file extension, then it will be an empty string.
        if (extension == null)
        {
            extension = "";
            // Takes whatever follows the last dot, lower-cased: "img/Logo.PNG" gives "png", and
            // "notes." gives "".
            int lastIdx = this.path.lastIndexOf('.');
            if (lastIdx != -1)
            {
                String ext = this.path.substring(lastIdx + 1).toLowerCase();
                // Make sure and don't think that the extension is a part
                // of the path.
                if (ext.contains(File.separator) == false)
                {
                    // Rejected when the text after the dot holds the platform separator. With "/"
                    // as separator, "dir.v2/file" keeps the extension "".
                    extension = ext;
                }
            }
        }
        return extension;
    }

    /**
     * @return <code>true</code> if this file is a text file
     */
    public boolean isTextFile()
    {
      if (textFile == null)
      {
          // A file counts as text when its extension is listed, its name is exactly "README", or
          // it is the generic resource path. The answer is cached until resetName or setTextFile.
          textFile = new Boolean(WSConstants.TEXT_FILE_EXTENSIONS
                  .contains(getExtension())
                  || "README".equals(getName())
                  || path
                  .endsWith("/Generic/VgnExtTemp/Generic/DATA"));
      }
      return textFile.booleanValue();
  }

    /**
     * Set the 'text file' flag.
     *
     * @param textFile
     *            <code>true</code> if this file is a text file
     */
    protected void setTextFile(Boolean textFile)
    {
        // An explicit flag wins over the derived one until resetName clears it.
        this.textFile = textFile;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o)
    {
        // Any object that is not a FileInfo compares as 0.
        if (!(o instanceof FileInfo))
        {
            return 0;
        }
        FileInfo fi = (FileInfo)o;
        // Case-sensitive String order on the full path. equals is not overridden, so a result of 0
        // does not make two objects equal.
        return (path.compareTo(fi.getPath()));
    }
}

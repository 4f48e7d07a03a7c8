/*
 * Presents a file, either on disk or an entry inside an archive, as a FileInfo that can be read,
 * rewritten, renamed and deleted. Each write calls File.umount so the change reaches the enclosing
 * archive. Text detection first uses the inherited flag, then magic-number MIME probing. Probe
 * results are cached per file extension in static maps shared by all instances. getContents
 * returns a String for text and a byte array otherwise, and getChecksum recomputes from those
 * contents when the stored value is zero or less.
 */
package com.lannobex.portalspy.car;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.DirUtils;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil2;
import eu.medsea.util.EncodingGuesser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileInfo backed by a local file, possibly inside an archive.
 */
@SuppressWarnings("serial")
public class LocalFileInfo extends FileInfo implements Serializable, Comparable {

    private static final transient Log LOG = LogFactory.getLog(LocalFileInfo.class);
    
    /**
     * Maps an extension to the MIME type found for it. It is filled only together with
     * PROBED_TEXT_FILES and only when the extension is non-empty.
     */
    private static final Map<String, String> PROBED_MIME_TYPES;

    private static final Map<String, Boolean> PROBED_TEXT_FILES;
	private static final MimeUtil2 MIME_UTIL;

    static {
    	PROBED_MIME_TYPES = new ConcurrentHashMap<String, String>();
    	PROBED_TEXT_FILES = new ConcurrentHashMap<String, Boolean>();
        MIME_UTIL = new MimeUtil2();

        // Restricts encoding guessing to UTF-8 and registers the magic-byte detector used by
        // isTextFile.
        EncodingGuesser.setSupportedEncodings(Collections.singleton("UTF-8"));
        MIME_UTIL.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
    }

	@SuppressWarnings("compatibility:-19483575730759134")
	private static final long serialVersionUID = 1L;

	private File file;
	private String mimeType;

	public LocalFileInfo(java.io.File file) {
		// ArchiveDetector.NULL makes the path count as a plain file even if its name ends in .car.
		this(new File(file, ArchiveDetector.NULL));
	}

	public LocalFileInfo(File file) {
		// Size and modification time are captured once here and are not updated by later writes.
		super(file.getPath(), file.length(), file.lastModified(), false, -1);
		this.file = file;
	}

	public LocalFileInfo(java.io.File car, String name) {
        // Only the path is set here; size and modification time keep their defaults.
        setReadOnly(false);
		file = new File(car, name);
		setPath(file.getPath());
	}

	public Object getContents() {
		Object retval = null;
		try {
			if (isTextFile()) {
				// Text files are read whole into a String. Everything else is copied to a
				// temporary file, read as bytes, and the temporary file is deleted in finally.
				retval = FileUtils.streamToString(new FileInputStream(file));
			} else {
				java.io.File tmpFile = java.io.File.createTempFile("siterise", null, DirUtils.getTempDir());
				try {
					FileUtils.streamToFile(new FileInputStream(file), tmpFile);
					retval = FileUtils.fileToBytes(tmpFile);
				} finally {
					tmpFile.delete();
				}
			}
		} catch (IOException ioe) {
			LOG.error(ioe);
		}
		// Null if reading failed.
		return retval;
	}

	public void delete() {
		try {
			file.delete();
			// umount to persist changes
			File.umount();
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public void renameTo(String newName) {
        // The result is discarded.
        getPath();
		final File target = new File(file.getParentFile(), newName);

		if (file.renameTo(target)) {
			// The field and path are updated only after a successful rename, so a failed rename
			// leaves this object pointing at the old file.
			file = target;
            setPath(target.getPath());

            // Clears the name cached from the old path so that it is derived from the new one.
            resetName(); // so resetting the "path" really does what it says on the tin!

			try {
				// umount to persist changes
				File.umount();

                // alert listeners to this change
            	Bus.getInstance().sendEvent(BusEvent.Type.FILE_RENAME, "fileInfo", this);
			} catch (ArchiveException e) {
				LOG.error(e);
			}

		} else {
			LOG.error("Could not rename archive file to " + target);
		}
	}

	public InputStream getInputStream() {
		InputStream retval = null;
		try {
			retval = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			LOG.error(e);
		}
		// Null when the file can't be opened; the caller owns and closes the returned stream.
		return retval;
	}

	public void setContents(Object contents) {
		try {
			InputStream is = null;
			// Strings are written as UTF-8, the same encoding getChecksum uses to hash text
			// contents.
			if (contents instanceof String) {
				is = new ByteArrayInputStream(((String) contents).getBytes("UTF-8")); // FIXME: support non-utf8?
			} else if (contents instanceof InputStream) {
				is = (InputStream) contents;
			} else if (contents instanceof byte[]) {
				is = new ByteArrayInputStream((byte[]) contents);
			} else {
				// Nothing is written for other types.
				LOG.error("Unsupported content type: " + contents);
			}

			if (is != null) {
				// The given InputStream is closed here after copying; it is left open if catFrom
				// throws.
				file.catFrom(is);
				is.close();
				// clear out checksum so it'll be wrong, then recalculated
				setChecksum(-1);
				// umount to persist changes
				File.umount();
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	@Override
	public long getChecksum() {
		// XXX: if checksum is invalid, this will recalculate it, but the FileInfo
        // will not be refreshed because it has no direct callback to flag to
        // whom ever called this method!
		long checksum = super.getChecksum();
		// Zero or negative means no valid checksum yet. The value is rebuilt from getContents,
		// with text encoded as UTF-8, then stored so later calls skip the rehash.
		if (checksum <= 0) {
			// (re)calculate checksum manually...
			try {
				Object contents = getContents();
				byte[] contentBytes;
				if (contents instanceof String) {
					contentBytes = ((String) contents).getBytes("UTF-8"); // TODO: make encoding configurable
				} else {
					contentBytes = (byte[]) contents;
				}

				checksum = FileUtils.generateChecksum(new ByteArrayInputStream(contentBytes));
				setChecksum(checksum);
			} catch (Exception e) {
				// Failures are logged and the stale value is returned.
				LOG.error(e);
			}
		}
		return checksum;
	}

	@Override
	public boolean isTextFile() {
		// A true flag already set on this object short-circuits all probing.
		boolean retval = super.isTextFile();
		if (!retval) {
            final String ext = getExtension();
            // Files with the same extension share one probe result across all instances.
            final Boolean isText = PROBED_TEXT_FILES.get(ext);
            if (isText == null) {
                Collection<MimeType> mimes = Collections.EMPTY_SET;
                try {
                    mimes = MIME_UTIL.getMimeTypes(file); // XXX: could use eu.medsea.util.EncodingGuesser too
                } catch (Exception e) {
                    LOG.warn(e);
                }
                // One detected type is taken as is. With several, the first containing "xml" wins,
                // otherwise the most specific one. With none, mimeType keeps any earlier value.
                if (mimes.size() == 1) {
                    mimeType = mimes.iterator().next().toString();
                } else if (mimes.size() > 1) {
                    // TODO: need a more principled way of determining most appropriate mimetype
                    for (MimeType mt : mimes) {
                        if (mt.toString().contains("xml")) {
                            mimeType = mt.toString();
                            break;
                        }
                    }
                    if (mimeType == null) {
                        // no "xml" in any of the types? I guess we'll just take the most specific...
                        mimeType = MimeUtil2.getMostSpecificMimeType(mimes).toString();
                    }
                }
                // TODO: make these binary types explicit
                retval = (mimeType != null && mimeType.startsWith("text"));

                // An empty extension is never cached, because it covers directories and unrelated
                // files alike.
                if (ext.length() > 0) {
                    // we're not dealing with a dir
                    PROBED_TEXT_FILES.put(ext, retval);
                    if (mimeType != null) {
                        PROBED_MIME_TYPES.put(ext, mimeType);
                    }
                }
            } else {
                retval = isText;
                mimeType = PROBED_MIME_TYPES.get(ext);
            }

            // Only a positive result is stored on the object, so a negative one is checked against
            // the cache again on the next call.
            if (retval) {
                setTextFile(retval);
            }
		}
		return retval;
	}

    public String getMimeType() {
        // Null until isTextFile has probed, or when nothing was detected.
        return mimeType;
    }
}

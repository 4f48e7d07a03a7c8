/*
 * Gives history lists a value whose equality and hash depend only on the revision number, so
 * entries for the same revision compare equal even when they come from separate log queries.
 */
package com.lannobex.portalspy.versioning;

import java.util.Date;

import org.tmatesoft.svn.core.SVNLogEntry;

//Wraps an svn log entry's revision, author and date.
public class VersionHistoryInfo {

    private SVNLogEntry logEntry;

    public VersionHistoryInfo(SVNLogEntry le) {
        logEntry = le;
    }

    public long getRevisionNumber() {
        return logEntry.getRevision();
    }

    public String getAuthor() {
        return logEntry.getAuthor();
    }

    public Date getDate() {
        return logEntry.getDate();
    }

    @Override
    public String toString() {
        // Prints the revision number, then the date, then the author, e.g. "12: " followed by the
        // date, " - " and the name.
        return getRevisionNumber() + ": " + getDate() + " - " + getAuthor();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof VersionHistoryInfo
                && ((VersionHistoryInfo) obj).getRevisionNumber() == this.getRevisionNumber();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getRevisionNumber());
    }
}

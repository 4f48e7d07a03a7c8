package com.lannobex.portalspy.versioning;

import java.io.Serializable;
import java.util.Objects;

import com.lannobex.portalspy.framework.CryptoUtils;

/**
 * The source control settings (SVN repository, working copy, account), stored in the client's database.
 * The password is kept encrypted.
 */
public class VersionControlConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String repoURL;
    private final String workingDir;
    private final String username;
    private final String password;
    private final boolean enabled;

    public VersionControlConfig(String repoURL, String workingDir, String username, String password, boolean enabled) {
        this.repoURL = repoURL;
        this.workingDir = workingDir;
        this.username = username;
        this.password = password != null ? CryptoUtils.encyrpt(password) : null;
        this.enabled = enabled;
    }

    public String getRepoURL() {
        return repoURL;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password != null ? CryptoUtils.decrypt(password) : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Makes this the configuration in use: stores it and sets up source control with it. */
    public void save() {
        VersionControlManager.getInstance().setConfig(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VersionControlConfig)) {
            return false;
        }
        VersionControlConfig other = (VersionControlConfig) o;
        return enabled == other.enabled && Objects.equals(repoURL, other.repoURL)
                && Objects.equals(workingDir, other.workingDir) && Objects.equals(username, other.username)
                && Objects.equals(getPassword(), other.getPassword());
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoURL, workingDir, username, enabled);
    }
}

/*
 * Keeps edited text files under Subversion history by mirroring each one into a local working copy
 * and committing it. The singleton constructor installs a log bridge, registers repository
 * protocols, loads or creates the stored config, and checks out or updates the working copy before
 * joining the event bus. Text-file-set events flow through handleEvent into addOrModify, which
 * writes the file, adds it if new, commits, and announces HISTORY_UPDATED. makeCanonicalPath maps
 * a tree node to one relative file path shared by writing, history lookup and temp-file recovery,
 * and all of them use the client objects built in initConfig.
 */
package com.lannobex.portalspy.versioning;

import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.DBManager;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.tree.TreeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Acts both as a bus listener for text edits and as the svn client's event handler, which only
 * logs progress.
 */
public class VersionControlManager implements BusListener, ISVNEventHandler {

    private static final Log LOG = LogFactory.getLog(VersionControlManager.class);
    private static final String VCC_KEY = "vccKey";
    /**
     * Limit passed to doLog, so a history lookup returns at most twenty entries.
     */
    private static final long MAX_HISTORY = 20;
    /**
     * Only text-file-set events are delivered to handleEvent.
     */
    private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(BusEvent.Type.TEXT_FILE_SET);
    /**
     * Built eagerly when the class loads, so the whole svn setup in the constructor runs once, on
     * first use of the class.
     */
    private static final VersionControlManager INSTANCE = new VersionControlManager();
    
    private SVNClientManager svncm;
    private ISVNAuthenticationManager authManager;
    private VersionControlConfig vcc;
    /**
     * Guards setConfig's recovery path: while true, a failure during the rollback is logged but
     * not retried, so a bad old config cannot recurse forever.
     */
    private boolean reverting;
    
    /**
     * Routes svn library log output to the commons log, mapping SEVERE, WARNING, INFO and CONFIG
     * to error, warn, info and debug; other levels such as FINE match no case and are dropped.
     */
    private static class PassthroughLogger extends SVNDebugLogAdapter {

        @Override
        public void log(SVNLogType logType, Throwable th, Level logLevel) {
            switch (logLevel.getName()) {
                case "SEVERE":
                    LOG.error(logType.getName(), th);
                    break;
                case "WARNING":
                    LOG.warn(logType.getName(), th);
                    break;
                case "INFO":
                    LOG.info(logType.getName(), th);
                    break;
                case "CONFIG":
                    LOG.debug(logType.getName(), th);
                    break;
            }
        }

        @Override
        public void log(SVNLogType logType, String message, Level logLevel) {
            switch (logLevel.getName()) {
                case "SEVERE":
                    LOG.error(message);
                    break;
                case "WARNING":
                    LOG.warn(message);
                    break;
                case "INFO":
                    LOG.info(message);
                    break;
                case "CONFIG":
                    LOG.debug(message);
                    break;
            }
        }

        @Override
        public void log(SVNLogType logType, String message, byte[] data) {
            //Intentional NOP: raw data is not logged.
        }
   
    }

    private VersionControlManager() {

        // Any exception during setup is caught below, so the singleton is still created even when
        // svn cannot start.
        try {
            //Disable the gnome keyring lookup in svnkit.
            System.setProperty("svnkit.library.gnome-keyring.enabled", "false");
            SVNDebugLog.setDefaultLog(new PassthroughLogger());

            DAVRepositoryFactory.setup();
            SVNRepositoryFactoryImpl.setup();
            FSRepositoryFactory.setup();

            // A stored config takes priority; defaults are built only when none was saved.
            vcc = (VersionControlConfig) DBManager.getInstance().retrieveObject(VCC_KEY);

            if (vcc == null) {
                String urlprefix = ("file://"), repoURL;
                if (System.getProperty("os.name").startsWith("Windows")) {
                    urlprefix += "/"; //Windows paths lack a leading slash
                }
                repoURL = urlprefix + DirUtils.getSvnRepoDir().getPath();
                final String workingPath = DirUtils.getSvnWorkingDir().getPath();
                final String user = System.getProperty("user.name");
                
                // An empty repository directory means no repository exists yet; a non-empty one is
                // assumed to already hold it.
                if (DirUtils.getSvnRepoDir().list().length == 0) {
                    SVNRepositoryFactory.createLocalRepository(DirUtils.getSvnRepoDir(), true, true);
                    LOG.debug("Created local svn repository.");
                }
                // setConfig stores the default and, because it is enabled, runs initConfig for the
                // first checkout; no switch happens since there was no old config.
                setConfig(new VersionControlConfig(repoURL, workingPath, user, null, true));

            } else if (vcc.isEnabled()) {
                initConfig(false);
            }

            // Registered last, so events arrive only after the working copy is prepared; skipped
            // if any earlier step throws.
            Bus.getInstance().addListener(this);

        } catch (Exception e) {
            LOG.error("SVN could not be initialized. Version Control disabled.", e);
        }
    }

    public VersionControlConfig getConfig() {
        return vcc;
    }

    /**
     * Persists the new config and rebuilds the client; on failure it tries once to restore the
     * previous config through this same method.
     */
    public void setConfig(VersionControlConfig vcc) {
        final VersionControlConfig oldvcc = this.vcc;
        try {
            // Computed before this.vcc is replaced because it compares the old and new repository
            // URLs; a changed URL means the existing working copy belongs to another repository
            // and must be moved aside.
            final boolean doSwitch = this.vcc != null && !this.vcc.getRepoURL().equals(vcc.getRepoURL());
            DBManager.getInstance().storeObject(VCC_KEY, vcc);
            this.vcc = vcc;
            if (vcc.isEnabled()) {
                initConfig(doSwitch);
            }
        } catch (Exception e) {
            LOG.error("Failed to change source control configuration!", e);
            //Something horrible happened.  Try to recover if possible.
            if (oldvcc != null && !reverting) {
                LOG.error("Reverting to previous config...");
                reverting = true;
                try {
                    // This call runs with reverting set, so if the old config fails too, its catch
                    // skips this block and the recursion ends.
                    setConfig(oldvcc);
                } finally {
                    reverting = false;
                }
            }
        }
    }

    /**
     * Rebuilds the svn client from the current vcc, then brings the working directory to HEAD: a
     * fresh checkout when it is empty, otherwise a cleanup plus update.
     */
    private void initConfig(boolean doSwitch) throws Exception {
        //Perform authentication stuff.
        String un = vcc.getUsername();
        String pw = vcc.getPassword();
        DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(DirUtils.getSvnConfigDir(), false);
        // Username and password come from the config; whether credentials are cached in the config
        // dir follows the default options' auth-storage setting.
        authManager = SVNWCUtil.createDefaultAuthenticationManager(DirUtils.getSvnConfigDir(), un, pw, options.isAuthStorageEnabled());
        svncm = SVNClientManager.newInstance(options, authManager);
        // Routes svn operation events to handleEvent(SVNEvent, double) below.
        svncm.setEventHandler(this);
        SVNURL svnurl = SVNURL.parseURIDecoded(vcc.getRepoURL());

        File workingDir = new File(vcc.getWorkingDir());

        // On a repository change, the old working dir is renamed beside itself to a unique name
        // based on <name>.backup chosen by FileUtils.getUniqueFile, and an empty dir is recreated
        // so the checkout below starts clean.
        if (doSwitch) {
            File workingParent = workingDir.getParentFile();
            final String newBaseName = workingDir.getName() + ".backup";
            File newDirLoc = FileUtils.getUniqueFile(new File(workingParent, newBaseName));
            if (workingDir.renameTo(newDirLoc)) {
                workingDir = new File(vcc.getWorkingDir());
                if (!workingDir.mkdir()) {
                    throw new Exception("Failed to recreate svn working dir");
                }
            } else {
                throw new Exception("Failed to backup svn working dir to " + newDirLoc.getPath());
            }
        }

        // An empty dir triggers a checkout of HEAD at full depth; anything else is treated as an
        // existing working copy.
        if (workingDir.list().length == 0) {
            //Initial checkout, or have nothing there yet.
            svncm.getUpdateClient().doCheckout(svnurl, workingDir,
                    SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
            LOG.debug("Performing initial checkout to working folder from " + svnurl.toString());
        } else {
            // Cleanup clears working-copy locks left by an interrupted operation, which would
            // otherwise block the update.
            svncm.getWCClient().doCleanup(workingDir);
            long revision = svncm.getUpdateClient().doUpdate(workingDir, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
            LOG.debug("Updated svn working folder to HEAD revision: " + revision);
        }
    }

    /**
     * Builds the working-copy-relative path by walking from the root to tt. Only nodes with a
     * non-null type key contribute; the four known keys map to a fixed folder plus the node's uid,
     * other keys to "/" plus the unique path name, or nothing when that name is empty. E.g. a
     * portal node with uid p1 above a keyed child named page.jsp gives /Portals/p1/page.jsp.
     */
    private static String makeCanonicalPath(TreeType tt) {
        TreeNode[] nodes = tt.getPath();
        String segment, typeKey;
        StringBuilder path = new StringBuilder();
        for (TreeNode node : nodes) {
            // The parameter is reused as the loop variable; each path node is cast to TreeType.
            tt = (TreeType) node;
            typeKey = tt.getTypeKey();
            segment = tt.getUniquePathName().length() > 0 ? "/" + tt.getUniquePathName() : "";
            String uid = (String) tt.getProperty("uid");
            if (typeKey != null) {
                switch (typeKey) {
                    case "portal":
                        segment = "/Portals/" + uid;
                        break;
                    case "car":
                        segment = "/Archives/" + uid;
                        break;
                    case "wem":
                        segment = "/WEM/" + uid;
                        break;
                    case "filesys":
                        segment = "/Filesystem/" + uid;
                        break;
                }
                path.append(segment);
            }
        }
        return path.toString();
    }
    
    /**
     * Writes content to the working file for path, schedules it for addition if new, then commits.
     * HISTORY_UPDATED is posted with the tree node only on success; any failure is logged and no
     * event is sent.
     */
    private void addOrModify(String content, String path, TreeType treeType) {
        File targetFile = new File(vcc.getWorkingDir() + path);
        LOG.debug("Target working file path is: " + targetFile);
        try {
            if (!targetFile.exists()) {
                LOG.debug("Target does not exist.  Adding initial entry...");
                File parentDir = targetFile.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                FileUtils.stringToFile(content, targetFile);
                // The final true also adds unversioned parent folders, so directories just made by
                // mkdirs are versioned along with the file.
                svncm.getWCClient().doAdd(targetFile, false, false, false,
                        SVNDepth.INFINITY, false, true);
                commit();
            } else {
                LOG.debug("Updating contents...");
                FileUtils.stringToFile(content, targetFile);
                commit();
            }
            BusEvent event = new BusEvent(BusEvent.Type.HISTORY_UPDATED);
            event.setArg("treeType", treeType);
            LOG.debug("Sending history update event for " + treeType.getLabel());
            Bus.getInstance().sendEvent(event);
        } catch (IOException e) {
            LOG.warn("Could not write contents to file " + targetFile.getPath(), e);
        } catch (SVNException e) {
            LOG.warn("Could not commit file changes to svn repo: " + targetFile.getPath(), e);
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * Returns up to MAX_HISTORY log entries for the file, walking from the latest repository
     * revision back to revision 1, so the newest comes first; a missing file or any error yields
     * an empty array.
     */
    private VersionHistoryInfo[] collectHistory(final File targetFile) {
        LOG.debug("Target working file path is: " + targetFile);
        if (targetFile.exists()) {
            try {
                // A direct repository connection is opened only to learn the latest revision
                // number, which becomes the log's start.
                SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIDecoded(vcc.getRepoURL()));
                repo.setAuthenticationManager(authManager);
                long latestRevNo = repo.getLatestRevision();

                final List<SVNLogEntry> logEntries = new ArrayList<>();
                ISVNLogEntryHandler logHandler = logEntry -> logEntries.add(logEntry);
                svncm.getLogClient().doLog(new File[]{targetFile}, SVNRevision.create(latestRevNo),
                        SVNRevision.create(1), false, false, MAX_HISTORY, logHandler);
                
                VersionHistoryInfo vi[] = new VersionHistoryInfo[logEntries.size()];
                for (int i = 0; i < logEntries.size(); i++) {
                    vi[i] = new VersionHistoryInfo(logEntries.get(i));
                }
                return vi;

            } catch (Exception e) {
                LOG.error(e);
                return new VersionHistoryInfo[0];
            }
        } else {
            return new VersionHistoryInfo[0];
        }
    }

    /**
     * Meant to run off the Swing event thread because it contacts the repository; on the EDT it
     * only logs an error and carries on. Returns an empty array when versioning is disabled.
     */
    public VersionHistoryInfo[] getHistory(TreeType tt) {
        if (SwingUtilities.isEventDispatchThread()) {
            LOG.error("getting history on EDT!");
        }
        VersionHistoryInfo retval[] = new VersionHistoryInfo[0];
        if (vcc.isEnabled()) {
            String path = makeCanonicalPath(tt);
            File targetFile = new File(vcc.getWorkingDir() + path);
            retval = collectHistory(targetFile);
        }
        return retval;
    }

    /**
     * True when versioning is on and the mapped working file exists; it does not check how many
     * commits the file has.
     */
    public boolean hasHistory(TreeType tt) {
        return vcc.isEnabled() && getWorkingFile(tt) != null;
    }

    /**
     * Recovers a file handle from the working directory.
     * @param tt TreeType file reference
     * @return the working file, or null if it does not exist
     */
    File getWorkingFile(TreeType tt) {
        String path = makeCanonicalPath(tt);
        File file = new File(vcc.getWorkingDir() + path);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }
    
    /**
     * Creates a temp file from a given version number.
     *
     * @param tt TreeType file reference
     * @param version revision number of the version to recover
     * @return null or a temp file containing the requested file version
     */
    File getFileVersion(TreeType tt, long version) {
        if (SwingUtilities.isEventDispatchThread()) {
            LOG.error("getting file version on EDT!");
        }
        File workingfile = getWorkingFile(tt);
        if (workingfile != null) {
            try {
                return makeTempFile(workingfile, version);
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
        return null;
    }
    
    /**
     * Long.MAX_VALUE selects HEAD; any other number names a revision. The contents at that
     * revision are streamed into a temp file that is deleted when the JVM exits.
     */
    private File makeTempFile(File workingFile, long version) throws Exception {
        final String prefix = "siterise";
        final SVNRevision rev = version == Long.MAX_VALUE 
                ? SVNRevision.HEAD : SVNRevision.create(version);
        File temp = File.createTempFile(prefix, null);
        temp.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            svncm.getWCClient().doGetFileContents(workingFile, SVNRevision.UNDEFINED, rev, false, fos);
        }
        return temp;
    }

    /**
     * Commits the whole working directory rather than one file, so any other pending changes there
     * go into the same revision.
     */
    private void commit() throws SVNException {
        svncm.getCommitClient().doCommit(new File[]{new File(vcc.getWorkingDir())},
                false, "auto-committed via Siterise", null, null, false, false, SVNDepth.INFINITY);
    }

    @Override
    public EnumSet<BusEvent.Type> listenForEvents() {
        return SUPPORTED_EVENTS;
    }

    @Override
    public boolean listenOnEDT() {
        // Delivered off the EDT, since writing and committing block on svn.
        return false;
    }

    @Override
    public void handleEvent(BusEvent event) {
        if (vcc.isEnabled() && event.getType().equals(BusEvent.Type.TEXT_FILE_SET)) {
            TreeType treeType = (TreeType) event.getArg("treeType");
            LOG.debug("Handling event for " + treeType);
            String text = (String) event.getArg("text");
            String originalText = (String) event.getArg("originalText");

            String path = makeCanonicalPath(treeType);
            // Committing originalText first makes the pre-edit content its own revision, with the
            // edit following as the next; when both texts match, the second commit has no change
            // to send.
            if (originalText != null) {
                //Commit the original text first so it is kept in the history.
                addOrModify(originalText, path, treeType);
            }
            addOrModify(text, path, treeType);
        }
    }

    /**
     * Prints the history of one fixed working-copy file to the debug log.
     */
    private void testOp() throws Exception {
        File targetFile = new File("/home/exampleuser/.siterise/svn/workingdir/3b25a4f6d46b4a6b9dc7c4d49e78fdf4/Grids/dZWedbXVUfYUfcWfZSQWfdYYRQQQQQfX/frontpage_vertical_only.jsp");
        VersionHistoryInfo[] vhis = collectHistory(targetFile);
        for (VersionHistoryInfo vhi : vhis) {
            LOG.debug(vhi);
        }
    }

    // SVN Callbacks
    @Override
    public void handleEvent(SVNEvent event, double progress) throws SVNException {
        LOG.debug("svn event: " + event);
    }

    @Override
    public void checkCancelled() throws SVNCancelException {
    }
    
    public static VersionControlManager getInstance() {
        return INSTANCE;
    }

    /**
     * Getting the instance first runs the constructor's full svn setup before the test lookup.
     */
    public static void main(String[] args) throws Exception {
        getInstance().testOp();
    }

}

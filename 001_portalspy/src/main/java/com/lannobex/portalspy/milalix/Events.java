/*
 * Static handlers called from the UI: chart and CSV export, bug and feedback reports sent as a
 * multipart HTTP POST, connection and script checks, server restarts, metrics settings, resource
 * detail cards, preference saving, opening directories and archives, tree filtering, and file or
 * directory diffs. Most handlers share one pattern: on the calling thread they disable widgets and
 * send LOGO_ON, slow work runs in a SwingWorker's doInBackground, and done() calls get() to
 * surface the result or exception, updates widgets and sends LOGO_OFF in a finally block. Widgets
 * and shared data are looked up by string key in the main frame's context, so those keys must
 * match the UI definition. The one piece of mutable shared state is SERVER_MONITORS, which maps
 * each server resource to the ServerMonitor task scheduled on BACKGROUND_TIMER; starting a monitor
 * always cancels the previous one first, so a resource has at most one.
 */
package com.lannobex.portalspy.milalix;

import com.Ostermiller.util.ExcelCSVPrinter;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.browser.NTLMConnection;
import com.lannobex.portalspy.browser.NetworkConfig;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.PortalConnectionWorker;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.SSLCertConnection;
import com.lannobex.portalspy.browser.SSOConnection;
import com.lannobex.portalspy.browser.SSOException;
import com.lannobex.portalspy.browser.SSOWebConnection;
import com.lannobex.portalspy.browser.WEMConnection;
import com.lannobex.portalspy.browser.WEMConnectionWorker;
import com.lannobex.portalspy.browser.WebConnection;
import com.lannobex.portalspy.car.Car;
import com.lannobex.portalspy.diff.DiffTreeTableModel;
import com.lannobex.portalspy.diff.FileDiffNode;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.PatchUtils;
import com.lannobex.portalspy.license.LicenseStore;
import com.lannobex.portalspy.metrics.MetricsModel;
import com.lannobex.portalspy.metrics.MetricsViewerFX;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalRecordedResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.SSOResource;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.resource.WEMTomcatResource;
import com.lannobex.portalspy.ssl.SSLException;
import com.lannobex.portalspy.ssl.ServerCerts;
import com.lannobex.portalspy.ssl.ServerTrustException;
import com.lannobex.portalspy.tree.BaseTree;
import com.lannobex.portalspy.tree.FilteredTreeException;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.TreeTypes;
import com.lannobex.portalspy.ui.FileSelector;
import com.lannobex.portalspy.ui.ImageUtils;
import com.lannobex.portalspy.ui.MessagePane;
import com.lannobex.portalspy.ui.ModalProgressDialog;
import com.lannobex.portalspy.ui.ProgressBarSwingWorker;
import com.lannobex.portalspy.ui.SimpleInternalFrame;
import com.lannobex.portalspy.ui.TitledSeparator;
import com.lannobex.portalspy.ui.WaitIndicator;
import com.lannobex.portalspy.versioning.HistoryDiffNode;
import com.lannobex.portalspy.versioning.VersionControlConfig;
import com.lannobex.portalspy.versioning.VersionControlManager;
import com.lannobex.portalspy.versioning.VersionHistoryInfo;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.milalix.framework.AbstractFrame;
import org.milalix.model.Context;
import org.milalix.widget.FadeLabel;

/**
 * All class level methods related to the triggering of Milalix events for Portal Spy.
 * @see com.lannobex.portalspy.milalix.Navigation
 */
public class Events {
    private static final Log   LOG                     = LogFactory.getLog(Events.class);
    /**
     * Every server monitor runs on this one timer thread. It is a daemon, so it does not keep the
     * JVM alive after the UI exits.
     */
    private static final Timer BACKGROUND_TIMER        = new Timer("Background Timer", true);
    /**
     * Holds the monitor now scheduled for each server resource, keyed by the resource's
     * equals/hashCode. startServerMonitor and stopServerMonitor keep it in step with the timer.
     * isRestarting reads it to tell a restart monitor from a regular one.
     */
    private static final Map<ServerResource, ServerMonitor> SERVER_MONITORS = new ConcurrentHashMap<>();
    /**
     * Passed through unchanged to the ServerMonitor built for a restart; its unit is decided
     * there. The regular monitor passes -1 instead.
     */
    private static final int   RESTART_MONITOR_DURATION = 150;
    /**
     * Seconds between restart checks; startServerMonitor multiplies by 1000, so a restart monitor
     * fires every 3000 ms.
     */
    private static final int   RESTART_MONITOR_INTERVAL = 3;
    /**
     * Seconds before the first restart check. Zero means the first check is scheduled right away.
     */
    private static final int   RESTART_MONITOR_DELAY    = 0;
    /**
     * Seconds between checks of a connected server, so 12000 ms once converted in
     * startServerMonitor.
     */
    private static final int   SERVER_MONITOR_INTERVAL  = 12;

    /**
     * Sends the chart component to ImageUtils.printComponent; any failure is only logged and
     * nothing is shown to the user.
     */
    public static void printChart (MetricsViewerFX mv) {
        try {
            ImageUtils.printComponent(mv, true);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Saves a screenshot of the chart as a PNG in the temp directory and opens it with the
     * desktop's default viewer. The file is marked deleteOnExit, so it lasts only until the JVM
     * ends.
     */
    public static void chartExport (MetricsViewerFX mv) {
        try {
            File chartFile = new File(DirUtils.getTempDir(), "chart.png");
            // The name goes through FileUtils.getUniqueFile before anything is written, so
            // repeated exports each get their own path.
            chartFile = FileUtils.getUniqueFile(chartFile);
            chartFile.deleteOnExit();
            ImageUtils.doScreenShot(mv, chartFile, true);

            // Desktop.open hands the file to the operating system's associated application. Where
            // the desktop API is not supported it throws, and the catch below only logs that.
            Desktop.getDesktop().open(chartFile);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Writes the chart's current table to a temporary CSV, with a title row first and then one
     * line per data row, and opens it with the desktop's default application. The file is deleted
     * when the JVM exits.
     */
    public static void excelExport (MetricsViewerFX mv) {
        try {
            File excelFile = new File(DirUtils.getTempDir(), "report.csv");
            excelFile = FileUtils.getUniqueFile(excelFile);
            excelFile.deleteOnExit();
            ExcelCSVPrinter excelPrinter = new ExcelCSVPrinter(new FileOutputStream(excelFile));
            excelPrinter.writeln(mv.getCurrentTabularTitles());
            // Each cell is turned into text with toString, so a row {3, 4.5, "x"} is written as
            // the fields "3", "4.5", "x", quoted as the CSV printer requires.
            for (Object[] row : mv.getCurrentTabularData()) {
                // The converted row has the same length as the source row, and fieldno walks it
                // left to right.
                String[] convertedRow = new String[row.length];
                int fieldno = 0;
                for (Object field: row) {
                    convertedRow[fieldno++] = field.toString();
                }
                excelPrinter.writeln(convertedRow);
            }
            // Flush and close come before Desktop.open so the viewer sees the complete file.
            excelPrinter.flush();
            excelPrinter.close();
            Desktop.getDesktop().open(excelFile);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Feedback is a report with no summary field and no checkboxes, so its summary is just
     * "[Feedback] " and it never attaches portal logs or a screenshot.
     */
    public static void submitFeedback(final JFrame feedbackFrame, final JButton submit, final JButton cancel, final JTextArea feedback) {
        submitReport(feedbackFrame, submit, cancel, null, feedback, null, null, "Feedback");
    }

    /**
     * Bug reports pass every field, so the summary, the portal-log option and the screenshot
     * option all take part.
     */
    public static void submitBug(final JFrame bugFrame, final JButton submit, final JButton cancel, final JTextField summaryField, final JTextArea descriptionArea, final JCheckBox sendPortalLogsCheck, final JCheckBox sendScreenshotCheck) {
        submitReport(bugFrame, submit, cancel, summaryField, descriptionArea, sendPortalLogsCheck, sendScreenshotCheck, "Bug");
    }

    /**
     * Builds a multipart form from the report fields and attachments, posts it on a background
     * thread, and shows a success or failure dialog. summaryField, sendPortalLogsCheck and
     * sendScreenshotCheck are either all supplied (bug) or all null (feedback); the null check on
     * summaryField alone guards all three when enabling and disabling. descriptionArea, submit and
     * cancel must not be null, because they are enabled and disabled without checks.
     */
    private static void submitReport(final JFrame frame, final JButton submit, final JButton cancel, final JTextField summaryField, final JTextArea descriptionArea, final JCheckBox sendPortalLogsCheck, final JCheckBox sendScreenshotCheck, final String reportType) {
        final Context ctx = Launcher.getMainFrame().getActualContext();
        // The message pane holds the application log and the collected portal logs that are
        // attached below.
        final MessagePane logs = (MessagePane)ctx.getWidget("messagetabs");

        final SwingWorker worker = new SwingWorker<File,Object>() {
            // Collects every form part and the temp file behind each file part. It posts them,
            // deletes the temp files whatever the outcome, and signals failure only by throwing,
            // so done() can tell the two cases apart through get().
            @Override
            public File doInBackground() throws Exception {
                final List<FormBodyPart> parts = new ArrayList<>();
                // The report type tags the summary. For example, type "Bug" with summary text
                // "Crash on save" gives "[Bug] Crash on save"; with no summary field the text
                // after the tag is empty.
                final String summary = "[" + reportType + "] " + (summaryField != null ? summaryField.getText() : "");
                final String description = descriptionArea != null ? descriptionArea.getText() : "";
                // A missing checkbox counts as unticked, which is how feedback reports skip both
                // attachments.
                final boolean sendPortalLogs = sendPortalLogsCheck != null && sendPortalLogsCheck.isSelected();
                final boolean sendScreenshot = sendScreenshotCheck != null && sendScreenshotCheck.isSelected();
                // The license serial number goes with every report as the "serialno" field.
                parts.add(new FormBodyPart("serialno", new StringBody(LicenseStore.getInstance().getSerialNumber())));
                parts.add(new FormBodyPart("summary", new StringBody(summary)));
                parts.add(new FormBodyPart("description", new StringBody(description)));
                List<File> files = new ArrayList<>();
                // Each submission gets its own directory named by a fresh UID under the temp
                // directory, so the fixed file names used below cannot clash between reports.
                final File attachmentDir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
                attachmentDir.mkdir();

                // portalspy.log file
                final File psLog = new File(attachmentDir, "portalspy.html");
                // The application log is always attached, written as HTML, whatever the checkboxes
                // say.
                FileUtils.stringToFile(logs.getSiteriseLog(), psLog);
                parts.add(new FormBodyPart("psLog", new FileBody(psLog)));
                files.add(psLog);
                LOG.debug("wrote portalspy.log");

                // screenshot
                if (sendScreenshot) {
                    final File screenshot = new File(attachmentDir, "screenshot.png");
                    // The screenshot is taken on the worker thread while the form is still open
                    // and its widgets are disabled.
                    ImageUtils.doScreenShot(screenshot);
                    parts.add(new FormBodyPart("screenshot", new FileBody(screenshot)));
                    files.add(screenshot);
                    LOG.debug("wrote screenshot.png");
                }

                // portal logs
                if (sendPortalLogs && logs.getPortalLogs().size() > 0) {
                    LOG.debug("loading logs");
                    logs.loadLogs(true);
                    LOG.debug("logs loaded");
                    int count = 0;
                    for (Map.Entry<String,String> entry: logs.getPortalLogs().entrySet()) {
                        String name = entry.getKey();
                        String contents = entry.getValue();
                        // Each log name is made filesystem-safe with ".html" appended and passed
                        // through getUniqueFile, so two logs whose names reduce to the same text
                        // still get separate files.
                        final File logFile = FileUtils.getUniqueFile(new File(attachmentDir, FileUtils.safeURIName(name) + ".html"));
                        FileUtils.stringToFile(contents, logFile);
                        // Parts are numbered in map order: the first log is sent as portalLog0,
                        // the next as portalLog1, and so on.
                        parts.add(new FormBodyPart("portalLog" + count++, new FileBody(logFile)));
                        files.add(logFile);
                    }
                    LOG.debug("wrote portal logs");
                }

                // build request and submit
                final HttpPost post = new HttpPost(System.getProperty("siterise.feedbackURL", "https://vendor.example/scripts/feedback.php"));

                final MultipartEntityBuilder meb = MultipartEntityBuilder.create();
                // Only each part's name and body are copied into the builder, which then produces
                // the multipart entity for the POST.
                for (final FormBodyPart part: parts) {
                    meb.addPart(part.getName(), part.getBody());
                }
                post.setEntity(meb.build());
                HttpResponse resp = null;
                // try-with-resources closes the client once the response has been read or the
                // request has failed.
                try (final CloseableHttpClient httpClient = WebConnection.buildHttpClient()) {
                    resp = httpClient.execute(post);
                    // read response
                    long contlen = resp.getEntity().getContentLength();
                    LOG.debug("Vendor response length: " + contlen);
                    // A non-empty reply body is logged as a warning. An unknown length (-1) is
                    // skipped here.
                    if (contlen > 0) {
                        LOG.warn(FileUtils.streamToString(resp.getEntity().getContent()));
                    }
                } catch (Exception e){
                    LOG.error("Could not submit bug report.", e);
                    throw new RemoteException(e);
                } finally {
                    // remove temp files
                    for (File f: files) {
                        f.delete();
                    }
                    if (attachmentDir != null) {
                        attachmentDir.delete();
                    }
                }
                // Success needs HTTP 200 and a body of at most 10 bytes. For example, a 200 reply
                // with a 40-byte body is still treated as a failure, and its text goes into the
                // RemoteException.
                if (resp.getStatusLine().getStatusCode() != 200) {
                    throw new RemoteException(resp.getStatusLine().toString());
                } else if (resp.getEntity().getContentLength() > 10) {
                    throw new RemoteException("Vendor response: \n" + EntityUtils.toString(resp.getEntity()));
                }

                // The result itself is unused; only whether get() throws matters in done().
                return null;
            }

            // Runs on the event thread. get() rethrows any exception from doInBackground, which
            // picks between the thank-you dialog with closing the form and the failure dialog that
            // leaves the form open for another try.
            @Override
            protected void done() {
                try {
                    get();
                    JOptionPane.showMessageDialog(frame, "Thank you for your " + reportType.toLowerCase() + " submission!", reportType + " Submission Successful", JOptionPane.INFORMATION_MESSAGE);
                    frame.setVisible(false);
                    frame.dispose();
                } catch (Exception e) {
                    LOG.error(e);
                    JOptionPane.showMessageDialog(frame, reportType + " submission failed. Please check your Internet \nconnection and try again, or contact Vendor Software \nat support@vendor.example.", reportType + " Submission Failed", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Whatever the outcome, this balances the LOGO_ON sent before execute and
                    // re-enables every control that was disabled for the submission.
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                    submit.setEnabled(true);
                    cancel.setEnabled(true);
                    descriptionArea.setEnabled(true);
                    if (summaryField != null) {
                        summaryField.setEnabled(true);
                        sendPortalLogsCheck.setEnabled(true);
                        sendScreenshotCheck.setEnabled(true);
                    }
                }
            }
        };
        // The controls are disabled before the worker starts so the same report cannot be
        // submitted twice while the first one is in flight.
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        submit.setEnabled(false);
        cancel.setEnabled(false);
        descriptionArea.setEnabled(false);
        if (summaryField != null) {
            summaryField.setEnabled(false);
            sendPortalLogsCheck.setEnabled(false);
            sendScreenshotCheck.setEnabled(false);
        }
        worker.execute();
    }

    public static void checkForUpdates() {
        // Passes true to PatchUtils.checkForUpdates; what the flag changes is decided there.
        PatchUtils.checkForUpdates(true);
    }

    /**
     * Checks a resource by opening it in the background. Only success or failure is shown in the
     * label (black "Connected!" or red "Connection failed!"); the opened connection is not kept
     * here.
     */
    public static void testWEMConnection(final WEMResource wr, final FadeLabel msgLabel) {
        msgLabel.setInitialForeground(Color.BLACK);
        msgLabel.setText("Connecting...");

        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        SwingWorker<WEMConnection, Object> worker = new SwingWorker<WEMConnection, Object>() {
            @Override
            public WEMConnection doInBackground() throws Exception {
                return wr.open();
            }

            // get() rethrows the exception from wr.open(), which is what turns the label red. The
            // finally block balances the LOGO_ON sent before execute.
            @Override
            protected  void done() {
                try {
                    get();
                    msgLabel.setInitialForeground(Color.BLACK);
                    msgLabel.setText("Connected!");
                } catch (Exception e) {
                    LOG.error(e);
                    msgLabel.setInitialForeground(Color.RED);
                    msgLabel.setText("Connection failed!");
                } finally {
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        worker.execute();
    }

    /**
     * Checks portal credentials by building a PortalConnection in the background, optionally
     * through an SSO connection and a realm. If the failure comes from an untrusted server
     * certificate and the user accepts it, the certificates are stored and the whole check runs
     * again.
     */
    public static void testConnection(final String url, final String username, final String password, final FadeLabel msgLabel, final boolean useRealm, final String realmID, final boolean useSSO, final SSOResource ssor) {
        msgLabel.setInitialForeground(Color.BLACK);
        msgLabel.setText("Connecting...");
        // These debug lines record the calling thread and whether it is the event thread; the
        // labels above have already been updated on it.
        LOG.debug("Thread: " + Thread.currentThread());
        LOG.debug("event thread: " + SwingUtilities.isEventDispatchThread());

        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        SwingWorker<PortalConnection, Object> worker = new SwingWorker<PortalConnection, Object>() {
            @Override
            public PortalConnection doInBackground() throws Exception {
                SSOConnection ssoc = null;
                // The SSO resource's UID picks the connection. "ntlm", "ssl" and "basic" each
                // build their own connection type directly from the URL, and any other UID opens
                // the SSO resource itself. Without SSO, or with a null resource, ssoc stays null.
                if (useSSO && ssor != null) {
                    if ("ntlm".equals(ssor.getUID())) {
                        ssoc = new NTLMConnection(url);
                    } else if ("ssl".equals(ssor.getUID())) {
                        ssoc = new SSLCertConnection(url);
                    } else if ("basic".equals(ssor.getUID())) {
                        ssoc = new com.lannobex.portalspy.browser.BasicAuthConnection(url);
                    } else {
                        ssoc = ssor.open();
                    }
                }

                // The realm is passed only when enabled and non-empty. For example, useRealm true
                // with realmID "" gives null, and useRealm true with "r1" gives "r1".
                final String realm = useRealm && realmID != null && realmID.length() > 0 ? realmID : null;
                return new PortalConnection(url, username, password, realm, ssoc);
            }

            // retry is set only when the user trusts the certificate and at least one certificate
            // is stored. In that case the red failure text is skipped, because the check is about
            // to run again.
            @Override
            protected  void done() {
                LOG.debug("UI Thread: " + Thread.currentThread());
                boolean retry = false;
                try {
                    get();
                    msgLabel.setInitialForeground(Color.BLACK);
                    msgLabel.setText("Connected!");
                } catch (Exception e) {
                    LOG.error(e);
                    // serverTrustCheck returns the trust exception found in the failure, or null
                    // when the failure has some other cause, so only certificate problems lead to
                    // the prompt.
                    ServerTrustException ste = ServerCerts.serverTrustCheck(e);
                    // only trust the presented certificates if the user agrees
                    if (ste != null && JOptionPane.showConfirmDialog(Launcher.getMainFrame().getFrame(), "Trust the server certificate presented by " + url + "?", "Untrusted Server Certificate", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        for (X509Certificate cert: ste.getServerCerts()) {
                            LOG.debug("ADDING SERVER CERT: " + cert);
                            try {
                                // A certificate that cannot be stored is logged and skipped, and
                                // the others are still tried; one stored certificate is enough to
                                // retry.
                                ServerCerts.getInstance().addCert(cert);
                                retry = true;
                            } catch (SSLException e1) {
                                LOG.error(e1);
                            }
                        }
                    }
                    if (!retry) {
                        msgLabel.setInitialForeground(Color.RED);
                        msgLabel.setText("Connection failed!");
                    }
                } finally {
                    // The SSO resource is closed after every attempt, so a retry starts from a
                    // closed resource again.
                    if (useSSO && ssor != null) {
                        ssor.close();
                    }
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
                // The retry comes after the finally block, so this attempt's LOGO_OFF is sent
                // before the new attempt sends its own LOGO_ON.
                if (retry) {
                    Events.testConnection(url, username, password, msgLabel, useRealm, realmID, useSSO, ssor);
                }
            }
        };
        worker.execute();
    }

    /**
     * Checks an SSO login form definition. Building the SSOWebConnection is the whole test: if the
     * constructor returns, the label reads "SSO form valid!", and if it throws, the label turns
     * red.
     */
    public static void testSSOConnection(final String url, final String formName, final String userField, final String passwordField,
    		boolean enableJavascript, final FadeLabel msgLabel, final Map<String, String> ssoExtraParams) {
        msgLabel.setInitialForeground(Color.BLACK);
        msgLabel.setText("Connecting...");
        LOG.debug("Thread: " + Thread.currentThread());
        LOG.debug("event thread: " + SwingUtilities.isEventDispatchThread());

        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        SwingWorker<SSOConnection,Object> worker = new SwingWorker<SSOConnection,Object>() {
            @Override
            public SSOConnection doInBackground() throws SSOException {
                return new SSOWebConnection(url, formName, userField, passwordField,
                								enableJavascript, ssoExtraParams);
            }

            // The connection built in doInBackground is only used to tell success from failure and
            // is not stored.
            @Override
            protected  void done() {
                LOG.debug("UI Thread: " + Thread.currentThread());
                try {
                    get();
                    msgLabel.setInitialForeground(Color.BLACK);
                    msgLabel.setText("SSO form valid!");
                } catch (Exception e) {
                    LOG.error(e);
                    msgLabel.setInitialForeground(Color.RED);
                    msgLabel.setText("SSO form validation failed!");
                } finally {
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        worker.execute();
    }

    /**
     * Ends a restart without an error message, so the status label keeps its current text.
     */
    public static void stopRestart(final ServerResource sr) {
        stopRestart(sr, null);
    }

    /**
     * Cancels the resource's monitor at once on the calling thread, then resets the restart
     * widgets on the event thread. A non-null errorMessage is shown in red on the status label,
     * and LOGO_OFF balances the LOGO_ON sent by restartServer.
     */
    static void stopRestart(final ServerResource sr, final String errorMessage) {
        stopServerMonitor(sr);
        SwingUtilities.invokeLater(() -> {
            // reset widgets
            final Context ctx = Launcher.getMainFrame().getActualContext();
            final JProgressBar restartProgBar = (JProgressBar)ctx.getWidget("restartProgBar");
            final JButton restartButton = (JButton)ctx.getWidget("restartButton");
            final JButton restartStopButton = (JButton)ctx.getWidget("restartStopButton");
            final FadeLabel restartStatus = (FadeLabel)ctx.getWidget("restartStatus");
            final JButton restartEditButton = (JButton)ctx.getWidget("restartEditButton");
            final JButton restartClearButton = (JButton)ctx.getWidget("restartClearButton");
            restartProgBar.setString("");
            restartProgBar.setVisible(false);
            restartStatus.setVisible(true);
            // With a null message the label is only made visible again, keeping whatever text and
            // colour it had.
            if (errorMessage != null) {
                restartStatus.setInitialForeground(Color.RED);
                restartStatus.setText(errorMessage);
            }
            restartStopButton.setVisible(false);
            restartButton.setVisible(true);
            restartEditButton.setEnabled(true);
            restartClearButton.setEnabled(true);
            Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
        });
    }

    /**
     * Checks that the configured restart script exists. A local script is checked with
     * FileUtils.canExecute on this machine; a remote one is checked by asking the instance's
     * adapter for file info, where any non-null answer counts as found. Only the remote branch
     * sends LOGO_ON, and its done() sends the matching LOGO_OFF.
     */
    public static void testRestart(final PortalInstanceResource currentPR, final String restartScript, final boolean restartScriptLocal, final FadeLabel msgLabel) {
        msgLabel.setInitialForeground(Color.BLACK);
        msgLabel.setText("Checking script...");
        LOG.debug("Thread: " + Thread.currentThread());
        LOG.debug("event thread: " + SwingUtilities.isEventDispatchThread());

        SwingWorker<Boolean,Object> worker = null;
        if (restartScriptLocal) {
            worker = new SwingWorker<Boolean,Object>() {
                @Override
                public Boolean doInBackground() throws IOException {
                    return FileUtils.canExecute(restartScript);
                }

                // get() returns false when the file is missing or not executable and throws when
                // the check itself fails; each case gets its own message.
                @Override
                protected  void done() {
                    try {
                        if (get()) {
                            msgLabel.setInitialForeground(Color.BLACK);
                            msgLabel.setText("Executable script exists.");
                        } else {
                            msgLabel.setInitialForeground(Color.RED);
                            msgLabel.setText("Executable script not found!");
                        }
                    } catch (Exception e) {
                        LOG.error(e);
                        msgLabel.setInitialForeground(Color.RED);
                        msgLabel.setText("Validation failed!");
                    }
                }
            };
        } else {
            Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
            worker = new SwingWorker<Boolean,Object>() {
                @Override
                public Boolean doInBackground () throws Exception {
                    // A non-null FileInfo means the path exists on the instance. An exception from
                    // the adapter is reported in done() as "Script not found!" as well.
                    return (currentPR.getAdapter().getFileInfo(restartScript) != null);
                }

                @Override
                protected  void done() {
                    try {
                        if (get()) {
                            msgLabel.setInitialForeground(Color.BLACK);
                            msgLabel.setText("Script exists.");
                        } else {
                            msgLabel.setInitialForeground(Color.RED);
                            msgLabel.setText("Script not found!");
                        }
                    } catch (Exception e) {
                        LOG.error(e);
                        msgLabel.setInitialForeground(Color.RED);
                        msgLabel.setText("Script not found!");
                    } finally {
                        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                    }
                }
            };
        }
        worker.execute();
    }

    /**
     * True only when a monitor is registered for the resource and it was started as a restart
     * monitor. After a regular startServerMonitor, or with no monitor at all, this is false.
     */
    public static boolean isRestarting (final ServerResource sr) {
        final ServerMonitor sm = SERVER_MONITORS.get(sr);
        return sm != null && sm.isRestartMonitor();
    }

    /**
     * Runs the resource's restart script and switches the restart panel into progress mode. A
     * restart monitor replaces any regular monitor before the script starts. A resource with no
     * restart script is only logged, with no UI change. Portal instances must pass lockCheck;
     * other server types skip it. If the script cannot be started or run, stopRestart undoes the
     * UI, and an open resource goes back to a regular monitor.
     */
    public static void restartServer(final Context ctx, final ServerResource pr) {
        if (!pr.hasRestartScript()) {
            LOG.warn("Resource " + pr.getDisplayName() + " has no restart script specified."); 
            return;
        }
        LOG.debug("restartPortal invoked");
        if (!(pr instanceof PortalInstanceResource) || lockCheck((PortalInstanceResource) pr)) {
            Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
            // These widgets are switched to restart mode here and switched back by stopRestart,
            // which must reset every one of them.
            final JProgressBar restartProgBar = (JProgressBar)ctx.getWidget("restartProgBar");
            final JButton restartButton = (JButton)ctx.getWidget("restartButton");
            final JButton restartStopButton = (JButton)ctx.getWidget("restartStopButton");
            final JButton restartEditButton = (JButton)ctx.getWidget("restartEditButton");
            final JButton restartClearButton = (JButton)ctx.getWidget("restartClearButton");
            final FadeLabel restartStatus = (FadeLabel)ctx.getWidget("restartStatus");
            restartProgBar.setVisible(true);
            restartStatus.setInitialForeground(Color.RED);
            restartStatus.setVisible(false);
            restartButton.setVisible(false);
            restartStopButton.setVisible(true);
            restartEditButton.setEnabled(false);
            restartClearButton.setEnabled(false);

            // The restart monitor starts before the script, with no delay and a check every 3
            // seconds, so the restart is watched from the moment it begins.
            startServerMonitor(pr, RESTART_MONITOR_DELAY, RESTART_MONITOR_INTERVAL, RESTART_MONITOR_DURATION, true);

            SwingWorker<Process,Object> restartTrigger = null;
            if (pr.isRestartScriptLocal()) {
                // On Windows the script runs through "cmd /c start /min", so a script
                // "restart.bat" becomes "cmd /c start /min restart.bat" and opens in its own
                // minimised window. Elsewhere the script string is run as given.
                final String restartScript = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "cmd /c start /min " + pr.getRestartScript() : pr.getRestartScript();
                restartTrigger = new SwingWorker<Process,Object>() {
                    @Override
                    public Process doInBackground() throws IOException {
                        // Runtime.exec(String) splits the command on whitespace, and the process
                        // is not waited for, so success here only means the script was started.
                        return Runtime.getRuntime().exec(restartScript);
                    }

                    // A failure to launch ends the restart with "Script failed!". stopRestart
                    // removes the restart monitor, so a regular one is started again only if the
                    // resource is still open.
                    @Override
                    protected  void done() {
                        try {
                            get();
                            restartProgBar.setString("Restarting portal...");
                        } catch (Exception e) {
                            LOG.error(e);
                            stopRestart(pr, "Script failed!");
                            if (pr.isOpen()) {
                                Events.startServerMonitor(pr);
                            }
                        }
                    }
                };
            } else {
                restartTrigger = new SwingWorker<Process,Object>() {
                    @Override
                    public Process doInBackground() throws Exception {
                        // Runs the script through the server's adapter. Returns null because no
                        // local Process exists; only the exception, if any, matters to done().
                        pr.getAdapter().executeScript(pr.getRestartScript());
                        return null;
                    }

                    @Override
                    protected  void done() {
                        try {
                            get();
                            restartProgBar.setString("Restarting server...");
                        } catch (Exception e) {
                            LOG.error(e);
                            stopRestart(pr, "Script failed!");
                            if (pr.isOpen()) {
                                Events.startServerMonitor(pr);
                            }
                        }
                    }
                };
            }
            restartTrigger.execute();
        }
    }

    /**
     * Sends new metrics persistence settings to every open instance in the cluster. The lock check
     * is made once, against the first instance listed, and it is taken as the answer for the whole
     * cluster. One worker per instance applies the settings; on success it updates the shared
     * metrics model and reruns the metrics settings command for that instance.
     */
    public static void setMetricsPersistence(final int interval, final int threshold, final MetricsModel metricsModel, final String clusterID) {
        LOG.debug("setMetricsPersistence");
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        List<PortalInstanceResource> pirs;
        final ResourceManager pm = ResourceManager.getInstance();
        try {
            pirs = pm.listOpenInstancesByCluster(clusterID);
            if (pirs != null && pirs.size() > 0 && lockCheck(pirs.get(0))) {
                for (PortalInstanceResource pr: pirs) {
                    // A worker is created per instance so a slow or failing instance does not hold
                    // up the others; each failure is logged on its own.
                    final SwingWorker metricsWorker = new SwingWorker() {
                        @Override
                        public Object doInBackground() throws Exception {
                            pr.getAdapter().setMetricsPersistence(interval, threshold);
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                                metricsModel.setPersistenceInterval(interval);
                                metricsModel.setPersistenceThreshold(threshold);

                                // The cluster ID is quoted into the command text, so cluster "c1"
                                // gives showMetricsSettings("c1").
                                Launcher.executeCommand(pr, "showMetricsSettings(\"" + clusterID + "\")");
                            } catch (Exception e) {
                                LOG.error(e);
                            } finally {
                                Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                            }
                        }
                    };
                    metricsWorker.execute();
                }
            }
        } catch (ResourceException e) {
            // Listing the cluster's instances failed, so no worker starts, and LOGO_OFF is sent
            // here to balance the LOGO_ON above.
            LOG.error(e);
            Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
        }
    }

    /**
     * Turns metrics on or off on every open instance of a cluster in parallel and reopens the
     * cluster resource once all of them have finished. Completion is tracked by a counter guarded
     * by metricsEnabledLock. Each instance thread decrements it whether or not its call failed,
     * and a separate waiter thread blocks until it reaches zero, then reopens the cluster and
     * sends LOGO_OFF.
     */
    public static void setMetricsEnabled(final boolean enabled, final String clusterID) {
        LOG.debug("setMetricsEnabled: " + enabled);
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);

        final Object metricsEnabledLock = new Object();
        ThreadGroup group = new ThreadGroup("metricsEnabledGroup");
        final ResourceManager pm = ResourceManager.getInstance();
        // If listing the instances fails, pirs stays null and the method does nothing more.
        List<PortalInstanceResource> pirs = null;
        try {
            pirs = pm.listOpenInstancesByCluster(clusterID);
        } catch (ResourceException e) {
            LOG.error(e);
        }
        if (pirs != null && pirs.size() > 0 && lockCheck(pirs.get(0))) {
            // The counter sits in a one-element array so the lambdas can change it. With three
            // instances it starts at 3, and the waiter goes on only after the third decrement.
            final int[] remaining = {pirs.size()};
            for (final PortalInstanceResource pir: pirs) {
                Thread t = new Thread(group, () -> {
                    try {
                        pir.getAdapter().setMetricsEnabled(enabled);
                        // the model that the metrics settings show
                        ((MetricsViewerFX) Launcher.getMainFrame().getActualContext().getWidget("metricsViewer")).getModels().get(clusterID).setMetricsEnabled(enabled);
                        // The settings command is queued on the event thread instead of running on
                        // this worker thread.
                        SwingUtilities.invokeLater(() -> Launcher.executeCommand("showMetricsSettings(\"" + clusterID + "\")"));
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                    // The decrement is outside the try, so a failed instance still counts as done
                    // and the waiter cannot block forever on it. The lock makes the change visible
                    // to the waiter, and notify wakes it to test the count again.
                    synchronized(metricsEnabledLock) {
                        remaining[0]--;
                        metricsEnabledLock.notify();
                    }
                });
                t.start();
            }

            Thread t2 = new Thread(() -> {
                synchronized(metricsEnabledLock) {
                    // wait sits in a loop because a wakeup only means some thread finished. The
                    // count is tested again until every instance has reported.
                    while (remaining[0] > 0) {
                        try {
                            metricsEnabledLock.wait();
                        } catch (InterruptedException e) {
                            LOG.warn(e);
                        }
                    }
                }
                // reopen the cluster resource
                try {
                    // Runs only after every instance thread has finished. The cluster resource is
                    // looked up by its ID and reopened; a failure is logged, and LOGO_OFF is still
                    // sent.
                    final PortalClusterResource pcr = (PortalClusterResource)pm.getResource(clusterID);
                    pcr.open();
                } catch (ResourceException pre) {
                    LOG.error(pre);
                } finally {
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            });
            t2.start();
        }
    }

    /**
     * Fixed 250x200 error dialog for an attempt to change a locked instance.
     */
    public static void lockedResource() {
        error("Locked Resource", "<html>You have attempted to make a modification to a portal instance that is locked. You must unlock the target resource before performing this operation.</html>", 250, 200);
    }

    /**
     * Returns whether a change to the instance may go ahead. An unlocked instance passes with no
     * dialog. A locked instance that allows a local override asks Yes/No, with No as the default
     * button, and passes only when "Yes" (option index 0) is chosen; closing the dialog returns -1
     * and so fails. Any other locked instance shows a warning and fails.
     */
    public static boolean lockCheck(PortalInstanceResource pir) {
        if (!pir.isLocked()) {
            return true;
        }
        // is locked, check if we have local override:
        if (pir.isLocalOverridePermitted()) {
            String message = "<html>The Portal Instance " + pir.getDisplayName() + " is locked locally.  <br/>Unlock for this action?</html>";
            final JLabel label = new JLabel(message);
            String title = "Locked Portal Instance";
            String yes = "Yes";
            String no = "No";
            String[] options = { yes, no };
            int result = JOptionPane.showOptionDialog(Launcher.getMainFrame().getFrame(), label, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            return 0 == result;
        } else {

            // no permission to override this lock, error:
            String message = "<html>Your account does not have write permissions on <b>" + pir.getDisplayName() + "</b></html>";
            final JLabel label = new JLabel(message);
            String title = "Locked Portal Instance";
            JOptionPane.showMessageDialog(Launcher.getMainFrame().getFrame(), label, title, JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Shows the source and target versions in bold inside the message.
     */
    public static void versionConflict(String sourceVersion, String targetVersion) {
        error("Version Conflict", "<html>You can only transfer portal components from a source with a major Portal version number that is equivalent or lower than that of the target. You tried to transfer a <b>" + sourceVersion + "</b> component to a <b>" + targetVersion + "</b> portal, which is not allowed. Please either upgrade the target portal or use a different, compatible source component.</html>", 250, 200);
    }

    public static void siteMissingError() {
        error("Site Missing", "The site associated with the menu item does not exist on the target portal. Import cancelled.", 180, 100);
    }

    /**
     * Wraps plain text in html tags so the JLabel wraps it inside the given size. For example,
     * "Disk full" becomes "<html>Disk full</html>" in a 250x200 label. Text that already starts
     * with "<html>" is used as is, and null is passed through.
     */
    public static void error(String title, String message, int width, int height) {
        if (message != null && !message.startsWith("<html>")) {
            message = "<html>" + message + "</html>";
        }
        final JLabel label = new JLabel(message);
        label.setPreferredSize(new Dimension(width, height));
        JOptionPane.showMessageDialog(Launcher.getMainFrame().getFrame(), label, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void error(String message) {
        error("Error", message, 250, 200);
    }

    /**
     * Displays the specified portal asset details on Portal Spy's UI.
     * Note that if the asset type is not recognized at this method,
     * the assetInfo card will be shown instead.
     * @param resource the portal resource that is being displayed
     * @param pai the portal asset details to show
     */
    public static void showPortalAsset(final PortalResource resource, final AssetInfo pai) {
        // The card comes from the raw type key. "Portlet" and "Portlet Instance" use portletInfo;
        // "Sites" uses wemSiteInfo for resources of WEM type and siteInfo for all others; any
        // other key keeps assetInfo.
        String cardType = "assetInfo";
        String typeKey = pai.getType();
        if ("Portlet".equals(typeKey) || "Portlet Instance".equals(typeKey)) {
            cardType = "portletInfo";
        } else if ("Sites".equals(typeKey)) {
            cardType = resource instanceof WEMResource ? "wemSiteInfo" : "siteInfo";
        }
        final String card = cardType;
        // The key is replaced by its display label only after the card is chosen, because setType
        // changes the caller's AssetInfo. When no label exists the key stays as the type.
        String typeLabel = TreeTypes.getInstance().getLabel(typeKey);

        if (typeLabel != null) {
            pai.setType(typeLabel);
        }

        // All widget work is queued on the event thread, so this method may be called from any
        // thread.
        SwingUtilities.invokeLater(() -> {
            final Context ctx = Launcher.getMainFrame().getActualContext();
            final JToggleButton jspSearch = (JToggleButton)ctx.getWidget("jspSearch");
            final JButton jspRefresh = (JButton)ctx.getWidget("jspRefresh");
            final JButton manageUpdate = (JButton)ctx.getWidget("manageUpdate");
            final JButton toggleTheme = (JButton)ctx.getWidget("toggleTheme");
            // doClick(0) untoggles an active JSP search through its own listeners before the
            // search controls are hidden.
            if (jspSearch.isSelected()) {
                jspSearch.doClick(0);
            }
            jspSearch.setVisible(false);
            jspRefresh.setVisible(false);
            manageUpdate.setVisible(false);
            toggleTheme.setVisible(false);
            ctx.setData("currentResource", resource);
            ctx.setData("currentPortalAsset", pai);
            if ("portletInfo".equals(card)) {
                JTabbedPane portletTabs = (JTabbedPane)ctx.getWidget("portletInfo");
                // The second portlet tab is enabled only when the portlet has at least one
                // property.
                portletTabs.setEnabledAt(1, pai.getPortletInfo().getProperties().size() > 0);
            }
            final JPanel manageCard = (JPanel)ctx.getWidget("manageCard");
            CardLayout layout = (CardLayout)manageCard.getLayout();
            layout.show(manageCard, card);
            Launcher.getMainFrame().refreshView("MANAGE_DETAILS");
        });
    }

    /**
     * Displays the specified server resource's details on Portal Spy's UI.
     * @param sr the resource to show
     */
    public static void showServer(final ServerResource sr) {
        // Shows the portalInfo card for portal instances and the wemInfo card for every other
        // server type, then switches the window to MANAGE mode. Unlike the asset and filesystem
        // views, only the JSP search toggle is hidden here.
        SwingUtilities.invokeLater(() -> {
            final Context ctx = Launcher.getMainFrame().getActualContext();
            final JToggleButton jspSearch = (JToggleButton)ctx.getWidget("jspSearch");
            if (jspSearch.isSelected()) {
                jspSearch.doClick(0);
            }
            jspSearch.setVisible(false);
            ctx.setData("currentResource", sr);
            final JPanel manageCard = (JPanel)ctx.getWidget("manageCard");
            CardLayout layout = (CardLayout)manageCard.getLayout();
            layout.show(manageCard, (sr instanceof PortalInstanceResource ? "portalInfo" : "wemInfo"));
            Launcher.getMainFrame().refreshView("MANAGE_DETAILS");
            Navigation.show(Constants.Mode.MANAGE);
        });
    }

    /**
     * Displays the specified filesystem resource (a local directory or CAR) details on Portal Spy's UI.
     * @param resource the resource to show
     */
    public static void showFilesysResource (final PortalResource resource) {
        // Only CAR and local directory resources are accepted. Any other type throws on the
        // caller's thread before anything is queued.
        if (resource instanceof PortalCARResource || resource instanceof DirResource) {
            SwingUtilities.invokeLater (() -> {
                final Context ctx = Launcher.getMainFrame().getActualContext();
                final JToggleButton jspSearch = (JToggleButton)ctx.getWidget("jspSearch");
                final JButton jspRefresh = (JButton)ctx.getWidget("jspRefresh");
                final JButton manageUpdate = (JButton)ctx.getWidget("manageUpdate");
                final JButton toggleTheme = (JButton)ctx.getWidget("toggleTheme");
                TitledSeparator ts = (TitledSeparator)ctx.getWidget("filesysTitle");
                ts.setText(resource instanceof PortalCARResource ? "Resource : CAR" : "Resource : Local Directory");
                if (jspSearch.isSelected()) {
                    jspSearch.doClick(0);
                }
                jspSearch.setVisible(false);
                jspRefresh.setVisible(false);
                manageUpdate.setVisible(false);
                toggleTheme.setVisible(false);
                ctx.setData("currentResource", resource);
                final JPanel manageCard = (JPanel)ctx.getWidget("manageCard");
                CardLayout layout = (CardLayout)manageCard.getLayout();
                layout.show(manageCard, "filesysInfo"); 
                Launcher.getMainFrame().refreshView("MANAGE_DETAILS");
                Navigation.show(Constants.Mode.MANAGE);
            });
        } else {
            throw new UnsupportedOperationException("Bad resource type: " + resource);
        }
    }

    /**
     * A path-based image shown through showImage, with the path logged first.
     */
    public static void showImagePath(final PortalResource pir, final String name, final String filepath) {
        LOG.debug("Showing image with filepath " + filepath);
        showImage(pir, name, filepath);
    }

    /**
     * Displays the specified image resource's details on Portal Spy's UI.
     * @param resource the resource to show
     * @param name the name of the image
     * @param imageData either the javax.swing.Icon value representing the image data, or a String representing
     * the file path from which the image may be retrieved.
     */
    public static void showImage(final PortalResource resource, final String name, final Object imageData) {
        // Loads the icon off the event thread, then fills the image card. A String is read as a
        // path and fetched through the resource's server adapter, so that form needs a
        // ServerResource. An Icon is used directly. Any other value leaves the icon null. Failures
        // are only logged, and the view stays as it was.
        SwingWorker<Icon,Object> worker = new SwingWorker<Icon,Object>() {

            @Override
            protected Icon doInBackground() throws Exception {
                Icon retval = null;
                if (imageData instanceof String) {
                    final File imageFile = ((ServerResource)resource).getAdapter().getFile((String)imageData);
                    retval = new ImageIcon(FileUtils.fileToBytes(imageFile));
                } else if(imageData instanceof Icon) {
                    retval = (Icon)imageData;
                }
                return retval;
            }

            @Override
            protected  void done() {
                try {
                    final Icon icon = get();
                    final Context ctx = Launcher.getMainFrame().getActualContext();
                    final JToggleButton jspSearch = (JToggleButton)ctx.getWidget("jspSearch");
                    final JButton jspRefresh = (JButton)ctx.getWidget("jspRefresh");
                    final JButton manageUpdate = (JButton)ctx.getWidget("manageUpdate");
                    final JButton toggleTheme = (JButton)ctx.getWidget("toggleTheme");

                    final JLabel imageName = (JLabel)ctx.getWidget("imageNameLabel");
                    final JLabel imageDisplay = (JLabel)ctx.getWidget("imageDisplayLabel");

                    if (jspSearch.isSelected()) {
                        jspSearch.doClick(0);
                    }
                    jspRefresh.setVisible(false);
                    jspSearch.setVisible(false);
                    manageUpdate.setVisible(false);
                    toggleTheme.setVisible(false);

                    imageName.setText(name);
                    imageDisplay.setText("");
                    imageDisplay.setIcon(icon);
                    ctx.setData("currentResource", resource);

                    final JPanel manageCard = (JPanel)ctx.getWidget("manageCard");
                    CardLayout layout = (CardLayout)manageCard.getLayout();
                    layout.show(manageCard, "imageInfo");
                    Launcher.getMainFrame().refreshView("MANAGE_DETAILS");
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
        };
        worker.execute();
    }
    
    /******************************************
     * Networking Preferences Events
     ******************************************/
    
    public static void saveNetworkConfig () {
        // Settings are read from the preference widgets on the calling thread, and only the save
        // runs in the background.
        Context ctx = Launcher.getMainFrame().getActualContext();
        // SYSTEM is kept when none of the none, HTTP or SOCKS radio buttons is selected.
        NetworkConfig.ProxyType proxyType = NetworkConfig.ProxyType.SYSTEM;
        String host = ((JTextField)ctx.getWidget("netHostField")).getText();
        // The port text must be a whole number. Otherwise parseInt throws here, before LOGO_ON is
        // sent or any save starts.
        int port = Integer.parseInt(((JTextField)ctx.getWidget("netPortField")).getText());
        if (((JRadioButton)ctx.getWidget("netNoneRadio")).isSelected()) {
            proxyType = NetworkConfig.ProxyType.NONE;
        } else if (((JRadioButton)ctx.getWidget("netHttpRadio")).isSelected()) {
            proxyType = NetworkConfig.ProxyType.HTTP;
        } else if (((JRadioButton)ctx.getWidget("netSocksRadio")).isSelected()) {
            proxyType = NetworkConfig.ProxyType.SOCKS;
        }
        final boolean useSiteriseBrowser = ((JRadioButton)ctx.getWidget("netUseSiteriseBrowser")).isSelected();
        final boolean checkForUpgrade = ((JCheckBox)ctx.getWidget("netCheckForUpgrade")).isSelected();
        final boolean saveCredentials = ((JCheckBox)ctx.getWidget("netSaveCredentials")).isSelected();

        final NetworkConfig nc = new NetworkConfig(proxyType, host, port, useSiteriseBrowser, checkForUpgrade, saveCredentials);
        final JPanel networkPrefs = (JPanel)ctx.getWidget("networkPrefs");

        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                nc.save();
                return null;
            }

            // On success the new config is stored in the context under "netConfig" and the panel
            // switches back to its VIEW card. On failure the panel stays as it is and the error is
            // only logged.
            @Override
            protected  void done() {
                try {
                    get();
                    ctx.setData("netConfig", nc);
                    Launcher.getMainFrame().refreshView("networkPrefs");
                    ((CardLayout)networkPrefs.getLayout()).show(networkPrefs, "VIEW");
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        worker.execute();
    }

    
    /******************************************
     * Version Control Preferences Events
     ******************************************/
    
    public static void saveVersionControlConfig () {
        // Saves the source control settings in the background while the fields are disabled and a
        // wait cursor is shown. The finally block in done() restores both, whatever the outcome.
        final Context ctx = Launcher.getMainFrame().getActualContext();
        final JTextField vcsRepoURL = (JTextField)ctx.getWidget("vcsRepoURL");
        final JTextField vcsWorkingDir = (JTextField)ctx.getWidget("vcsWorkingDir");
        final JTextField vcsUsername = (JTextField)ctx.getWidget("vcsUsername");
        final JTextField vcsPassword = (JTextField)ctx.getWidget("vcsPassword");
        final JCheckBox vcsEnabled = (JCheckBox)ctx.getWidget("vcsEnabled");
        final JPanel vcsPrefs = (JPanel)ctx.getWidget("vcsPrefs");
        
        // The repository URL, working directory and username are required; an empty password is
        // allowed. A missing field shows a warning and returns before any widget is disabled.
        if (vcsRepoURL.getText().length() == 0 || vcsWorkingDir.getText().length() == 0 || vcsUsername.getText().length() == 0) {
            JOptionPane.showMessageDialog(Launcher.getMainFrame().getFrame(), new JLabel("Please enter all required source control configuration information."), "Missing Entry", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        final SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                VersionControlConfig vcc = new VersionControlConfig(vcsRepoURL.getText(), vcsWorkingDir.getText(), vcsUsername.getText(), vcsPassword.getText(), vcsEnabled.isSelected());
                vcc.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // The context gets the manager's current config rather than the object just
                    // saved, so the view shows what the manager holds after the save.
                    ctx.setData("vcsConfig", VersionControlManager.getInstance().getConfig());
                    Launcher.getMainFrame().refreshView("vcsPrefs");
                    ((CardLayout)vcsPrefs.getLayout()).show(vcsPrefs, "VIEW");
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    vcsRepoURL.setEnabled(true);
                    vcsWorkingDir.setEnabled(true);
                    vcsUsername.setEnabled(true);
                    vcsPassword.setEnabled(true);
                    vcsEnabled.setEnabled(true);
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                    vcsPrefs.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
                }
            }
        };
        vcsRepoURL.setEnabled(false);
        vcsWorkingDir.setEnabled(false);
        vcsUsername.setEnabled(false);
        vcsPassword.setEnabled(false);
        vcsEnabled.setEnabled(false);
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        vcsPrefs.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
        worker.execute();
    }
    

    /******************************************
     * Filesystem-Based Portal Resource Events
     ******************************************/
    
    public static void openDirectory(final File dir) throws ResourceException, IOException {
        // Opens a local directory as a resource, reusing a saved one when possible. The match is
        // made on the canonical path, so the same directory reached through different relative
        // paths, for example "a/../b" and "b", gives one resource. Otherwise a new DirResource is
        // saved. Then a doOpen command with the UID is queued on the event thread.
        LOG.debug("Events.openDirectory invoked");
        String uid = null;
        String path = dir.getCanonicalPath();
        // The double cast turns the general resource list into a DirResource list; listResources
        // is asked only for that class.
        for (DirResource dirResource: (List<DirResource>)(List)ResourceManager.getInstance().listResources(DirResource.class)) {
            if (dirResource.getLocation().equals(path)) {
                uid = dirResource.getUID();
                break;
            }
        }
        if (uid == null) {
            DirResource dirResource = new DirResource(dir.getName(), path);
            dirResource.save();
            uid = dirResource.getUID();
        }
        final String dirID = uid;
        // The UID is quoted into the command text, so UID "42" gives doOpen("42").
        SwingUtilities.invokeLater(() -> Launcher.executeCommand("doOpen(\"" + dirID + "\")"));
    }
    
    public static void openArchive(final File archive) throws ResourceException, IOException {
        // Works like openDirectory but for archive files. It matches saved CAR resources by
        // canonical path, saves a new one only when none matches, and then queues doOpen with its
        // UID.
        LOG.debug("Events.openArchive invoked");
        String uid = null;
        String path = archive.getCanonicalPath();
        for (PortalCARResource pcr: (List<PortalCARResource>)(List)ResourceManager.getInstance().listResources(PortalCARResource.class)) {
            if (pcr.getLocation().equals(path)) {
                uid = pcr.getUID();
                break;
            }
        }
        if (uid == null) {
            PortalCARResource pcr = new PortalCARResource(archive.getName(), path);
            pcr.save();
            uid = pcr.getUID();
        }
        final String carID = uid;
        SwingUtilities.invokeLater(() -> Launcher.executeCommand("doOpen(\"" + carID + "\")"));
    }

    /**
     * A directory chooser: the null extension and the "Local Directory" title go to FileSelector.
     */
    public static void chooseDir(final JTextField textField) {
        choosePath(textField, "Local Directory", "Select Directory", null);
    }

    /**
     * The text field is changed only when the user approves a selection; cancelling leaves its
     * text untouched.
     */
    public static void choosePath(final JTextField textField, final String title, final String action, final String extension) {
        final Window mainframe = Launcher.getMainFrame().getFrame();
        final FileSelector chooser = new FileSelector(extension, title);
        chooser.setDialogTitle(action);

        chooser.setApproveButtonText("Select");
        final int returnVal = chooser.showOpenDialog(mainframe); 
        if(returnVal == FileSelector.APPROVE_OPTION) {
            textField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Opens a CAR resource in the background while the progress bar shows its progress. Close is
     * visible but disabled until the open ends, so it cannot be used while the open is still
     * running. A failed open closes the resource and puts back the open button.
     */
    public static void openCARResource(final PortalCARResource pr, final JButton openButton, final JButton closeButton, final JProgressBar bar) {
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        openButton.setVisible(false);
        closeButton.setEnabled(false);
        closeButton.setVisible(true);
        SwingWorker worker = new ProgressBarSwingWorker<Car>(bar) {
            @Override
            protected Car doInBackground() throws Exception {
                // The worker registers itself as the resource's progress receiver before opening,
                // so progress from open() reaches the bar.
                pr.setProgressReceiver(this);
                return pr.open();
            }

            @Override
            protected  void done() {
                // super.done() runs first so the progress bar worker can finish its own handling
                // before the result is checked.
                super.done();
                try {
                    get();
                } catch (Exception e) {
                    pr.close();
                    closeButton.setVisible(false);
                    openButton.setVisible(true);
                    LOG.error(e);
                } finally {
                    closeButton.setEnabled(true);
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        worker.execute();
    }

    /**
     * Works like openCARResource for a local directory, without a progress bar; on failure the
     * resource is closed again and the open button comes back.
     */
    public static void openFilesysResource(final DirResource pr, final JButton openButton, final JButton closeButton) {
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        openButton.setVisible(false);
        closeButton.setEnabled(false);
        closeButton.setVisible(true);
        SwingWorker<TreeType,Object> worker = new SwingWorker<TreeType,Object>() {
            @Override
            protected TreeType doInBackground() throws Exception {
                return pr.open();
            }

            @Override
            protected  void done() {
                super.done();
                try {
                    get();
                } catch (Exception e) {
                    pr.close();
                    closeButton.setVisible(false);
                    openButton.setVisible(true);
                    LOG.error(e);
                } finally {
                    closeButton.setEnabled(true);
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        worker.execute();
    }

    public static void closeFilesysResource(final PortalResource r, final JButton openButton, final JButton closeButton) {
        // Closing and the button swap both run on the event thread, queued in that order.
        SwingUtilities.invokeLater(() -> {
            r.close();
            openButton.setVisible(true);
            closeButton.setVisible(false);
        });
    }

    
    /******************************************
     * Portal Connection Events
     ******************************************/
    
    public static void openServer (final ServerResource sr, final FadeLabel messageLabel, final JProgressBar connectPB) {
        // Connects to a server resource with a progress bar and a cancel button, and on success
        // enables the detail tabs and the restart button and starts the regular monitor. On
        // failure the resource is closed and its monitor stopped. If the cause is an untrusted
        // certificate that the user then trusts, the worker is cancelled and the whole method runs
        // again.
        LOG.debug("openServer invoked");
        final Context ctx = Launcher.getMainFrame().getActualContext();
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        // The prefix picks this resource type's own connect, disconnect and cancel buttons. For
        // example, a WEMTomcatResource uses wemTCConnectBtn. The tests run in order and the first
        // match wins; "rc" is used when none match.
        String prefix = "rc";
        if (sr instanceof PortalRecordedResource) {
            prefix = "rec";
        } else if (sr instanceof WEMTomcatResource) {
            prefix = "wemTC";
        } else if (sr instanceof WEMResource) {
            prefix = "wem";
        }
        final JButton connectButton = (JButton)ctx.getWidget(prefix + "ConnectBtn");
        final JButton disconnectButton = (JButton)ctx.getWidget(prefix + "DisconnectBtn");
        final JButton cancelButton = (JButton)ctx.getWidget(prefix + "CancelBtn");
        final JButton editButton = (JButton)ctx.getWidget("resourceEditButton");
        final JButton removeButton = (JButton)ctx.getWidget("resourceRemoveButton");
        final JTabbedPane tabs = (JTabbedPane)ctx.getWidget("instanceResourceTabs");
        connectButton.setVisible(false);
        cancelButton.setVisible(true);
        editButton.setEnabled(false);
        removeButton.setEnabled(false);
        messageLabel.setVisible(false);
        connectPB.setVisible(true);

        // Portal instances get a PortalConnectionWorker. Every other resource is cast to
        // WEMResource and gets a WEMConnectionWorker.
        final SwingWorker worker = (sr instanceof PortalInstanceResource) ? new PortalConnectionWorker((PortalInstanceResource)sr, connectPB) : new WEMConnectionWorker((WEMResource)sr, connectPB);

        // Cancel interrupts the worker; the DONE branch below then sees the cancellation as a
        // thrown exception and handles it as a failed connection.
        cancelButton.addActionListener(e -> worker.cancel(true));

        // The listener handles both the progress updates and the end of the job. Unlike done(), it
        // sees the final state as a "state" property change with the value DONE.
        worker.addPropertyChangeListener(evt -> {
            boolean retry = false;
            if ("progress".equals(evt.getPropertyName())) {
                // Each progress event carries the worker's new progress value, which is copied
                // into the bar.
                connectPB.setValue((Integer) evt.getNewValue());
            } else if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
                // job complete
                LOG.debug("openServer job complete");
                try {
                    // get() rethrows a failure or the cancellation. Throwable is caught so errors
                    // as well as exceptions reset the buttons and close the resource.
                    worker.get();
                    cancelButton.setVisible(false);
                    connectButton.setVisible(false);
                    disconnectButton.setVisible(true);
                    tabs.setEnabledAt(1, true);
                    tabs.setEnabledAt(2, true);
                    ((JButton)ctx.getWidget("restartButton")).setEnabled(true);

                    // Only a successful connection starts the regular monitor, which checks every
                    // 12 seconds with no end.
                    startServerMonitor(sr);
                } catch (Throwable t) {
                    cancelButton.setVisible(false);
                    connectButton.setVisible(true);
                    disconnectButton.setVisible(false);
                    sr.close();
                    stopServerMonitor(sr);
                    // As in testConnection, the prompt appears only when the failure comes from an
                    // untrusted certificate, and one stored certificate is enough to try again.
                    ServerTrustException ste = ServerCerts.serverTrustCheck(t);
                    // only trust the presented certificates if the user agrees
                    if (ste != null && JOptionPane.showConfirmDialog(Launcher.getMainFrame().getFrame(), "Trust the server certificate presented by " + sr.getDisplayName() + "?", "Untrusted Server Certificate", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        for (X509Certificate cert: ste.getServerCerts()) {
                            LOG.debug("ADDING SERVER CERT: " + cert);
                            try {
                                ServerCerts.getInstance().addCert(cert);
                                retry = true;
                            } catch (SSLException e1) {
                                LOG.error(e1);
                            }
                        }
                    }
                    if (!retry) {
                        LOG.error("Caught Exception", t);
                        messageLabel.setVisible(true);
                        messageLabel.setInitialForeground(java.awt.Color.red);
                        messageLabel.setText("Connection failed!");
                    }
                } finally {
                    // Runs on every outcome: the bar is hidden and reset to 0, edit and remove are
                    // enabled again, the details view is refreshed, and LOGO_OFF is sent.
                    connectPB.setVisible(false);
                    connectPB.setString("");
                    connectPB.setValue(0);
                    cancelButton.setVisible(false);
                    editButton.setEnabled(true);
                    removeButton.setEnabled(true);
                    Launcher.getMainFrame().refreshView("instanceResourceDetails");
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
                // The retry comes after the finally block, so the reset and LOGO_OFF for this
                // attempt happen before the new attempt starts.
                if (retry) {
                    worker.cancel(true);
                    openServer(sr, messageLabel, connectPB);
                }
            }
        });
        worker.execute();
    }

    /**
     * The monitor of a server resource is removed first, then the resource is closed. Resources
     * that are not server resources are just closed.
     */
    public static void disconnect(final PortalResource pr) {
        if (pr instanceof ServerResource) {
            stopServerMonitor((ServerResource)pr);
        }
        pr.close();
    }

    /**
     * Disconnects in the background and then resets the resource panel whatever the outcome: the
     * first tab is selected, tabs 1 and 2 are disabled, connect replaces disconnect, and the
     * status reads "Disconnected.". Widgets are found with the same type prefix as in openServer.
     */
    public static void closeServer(final ServerResource sr) {
        final Context ctx = Launcher.getMainFrame().getActualContext();
        LOG.debug("closeServer invoked.");
        String prefix = "rc";
        if (sr instanceof PortalRecordedResource) {
            prefix = "rec";
        } else if (sr instanceof WEMTomcatResource) {
            prefix = "wemTC";
        } else if (sr instanceof WEMResource) {
            prefix = "wem";
        }
        final JButton connectButton = (JButton)ctx.getWidget(prefix + "ConnectBtn");
        final JButton disconnectButton = (JButton)ctx.getWidget(prefix + "DisconnectBtn");
        final FadeLabel messageLabel = (FadeLabel)ctx.getWidget(prefix + "Status");
        final JTabbedPane resourceTabs = (JTabbedPane)ctx.getWidget("instanceResourceTabs");
        final JButton editButton = (JButton)ctx.getWidget("resourceEditButton");
        final SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                Events.disconnect((PortalResource)sr);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    resourceTabs.setSelectedIndex(0);
                    resourceTabs.setEnabledAt(1, false);
                    resourceTabs.setEnabledAt(2, false);
                    disconnectButton.setVisible(false);
                    connectButton.setVisible(true);
                    messageLabel.setInitialForeground(java.awt.Color.black);
                    messageLabel.setText("Disconnected.");
                    editButton.setEnabled(true);
                    // stopRestart also resets the restart widgets and sends LOGO_OFF, so a restart
                    // in progress ends with the disconnect.
                    stopRestart(sr);
                }
            }
        };
        worker.execute();
    }

    public static void toggleTreeFilter(final BaseTree tree, final JToggleButton filterButton, final JTextField filterField) {
        // Off the event thread the call re-queues itself on the event thread, so the widget
        // changes below always run there.
        if (SwingUtilities.isEventDispatchThread()) {
            if (filterButton.isSelected()) {
                filterField.setEnabled(true);
                filterField.setVisible(true);
                filterField.requestFocus();
            } else {
                // Turning the filter off hides and clears the field, resets its colour and removes
                // the filter by passing null.
                filterField.setVisible(false);
                filterField.setText("");
                filterField.setBackground(Color.white);
                try {
                    tree.filter(null);
                } catch (FilteredTreeException e2) {
                } // won't happen
            }
            filterField.getParent().revalidate(); // a text field validates only itself
            // Walks up from the field to the nearest SimpleInternalFrame and refreshes its UI. The
            // walk stops at the first match or at the top of the hierarchy.
            Component parent = filterField.getParent();
            while(parent != null) {
                if(parent instanceof SimpleInternalFrame) {
                    ((SimpleInternalFrame)parent).updateUI();
                    break;
                }
                parent = parent.getParent();
            }
        } else {
            SwingUtilities.invokeLater(() -> toggleTreeFilter(tree, filterButton, filterField));
        }
    }

    public static void filterTree(final BaseTree tree, final JToggleButton filterButton, final JTextField filterText) {
        // Must be called on the event thread; anywhere else it throws with the caller's stack
        // trace in the message.
        if (!SwingUtilities.isEventDispatchThread()) {
            StringWriter sw = new StringWriter();
            new Throwable().printStackTrace(new PrintWriter(sw));
            throw new RuntimeException("NOT INVOKED FROM EDT!!! " + sw.toString());
        }
        if (!filterButton.isEnabled()) {
            return; // a reload is running: it filters by the field's text when done
        }
    
        // Run by loadNodes once loading finishes. It applies the field's text as the filter: on a
        // match the field is white, on a FilteredTreeException it gets the SEARCH_MISS colour. The
        // controls are enabled again in every case.
        final Runnable doFilter = () -> {
            try {
                tree.filter(filterText.getText());
                filterText.setBackground(Color.white);
            } catch (FilteredTreeException e1) {
                filterText.setBackground(Constants.SEARCH_MISS);
            } catch (Exception e1) {
                StringWriter sw1 = new StringWriter();
                e1.printStackTrace(new PrintWriter(sw1));
                LOG.error(sw1.toString(), e1);
            } finally {
                filterButton.setEnabled(true);
                filterText.setEnabled(true);
            }
        };

        // The current filter is cleared before the nodes are reloaded.
        try {
            tree.filter(null, false);
        } catch (FilteredTreeException e) {
            LOG.error(e);
        }
        // The button stays disabled until doFilter's finally block, which is also what makes a
        // second call during the reload return early.
        filterButton.setEnabled(false);
        tree.loadNodes(true, false, true, true, doFilter, tree.getTopNodes());
    }

    /**
     * Long.MAX_VALUE on both sides means no revision was chosen, which lets the other overload
     * pick a default pair.
     */
    public static void history(final TreeType treeType) {
        history(treeType, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /**
     * Loads the version history of a tree node behind a non-modal wait dialog and publishes it as
     * a FILE_HISTORY event that carries the history array and a pair of diff nodes. When both
     * revisions are the Long.MAX_VALUE default and the history has at least two entries, the left
     * side becomes the revision of the second entry. For example, revisions [12, 9, 4] give a left
     * side of 9 while the right side stays Long.MAX_VALUE.
     */
    public static void history(final TreeType treeType, final long leftRevNo, final long rightRevNo) {
        final ModalProgressDialog dialog = new ModalProgressDialog("<html><i>Loading file history...</i>");
        // The dialog is non-modal, so setVisible below returns right away and the worker can
        // start.
        dialog.setModal(false);
        dialog.getProgBar().setIndeterminate(true);
        dialog.getProgBar().setStringPainted(false);
        final WaitIndicator waitIndicator = new WaitIndicator((JFrame)Launcher.getMainFrame().getFrame());
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        
        dialog.setVisible(true);
        
        final SwingWorker worker = new SwingWorker<BusEvent,Object> () {
            @Override
            public BusEvent doInBackground() throws Exception {
                final BusEvent event = new BusEvent(BusEvent.Type.FILE_HISTORY);
                final VersionHistoryInfo[] vhi = VersionControlManager.getInstance().getHistory(treeType);
                event.setArg("history", vhi);
                long leftSideRev = leftRevNo;
                if (leftSideRev == Long.MAX_VALUE && rightRevNo == Long.MAX_VALUE && vhi.length > 1) {
                    leftSideRev = vhi[1].getRevisionNumber();
                }
                event.setArg("filenodes", new FileDiffNode[] {new HistoryDiffNode(treeType, leftSideRev), new HistoryDiffNode(treeType, rightRevNo)});
                return event;
            }

            // The event is built in the background but sent on the event thread. The dialog, wait
            // indicator and LOGO_OFF are cleaned up even when loading fails.
            @Override
            protected void done () {
                try {
                    BusEvent event = get();
                    Bus.getInstance().sendEvent(event);
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    dialog.setVisible(false);
                    dialog.dispose();
                    waitIndicator.dispose();
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        worker.execute();
    }

    /**
     * Builds diff nodes for two tree nodes in the background, stores the pair in the context under
     * FileDiffNode's class name, and sends DIFF_FILE so the diff view can read it from there.
     */
    public static void diff(final TreeType leftIT, final TreeType rightIT) {
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        final SwingWorker worker = new SwingWorker<FileDiffNode[],Object> () {
            @Override
            public FileDiffNode[] doInBackground() throws Exception {
                return new FileDiffNode[] {new FileDiffNode(leftIT), new FileDiffNode(rightIT)};
            }

            @Override
            protected void done () {
                try {
                    FileDiffNode[] diffNodes = get();
                    final Context ctx = Launcher.getMainFrame().getActualContext();
                    ctx.setData(FileDiffNode.class.getName(), diffNodes);
                    Bus.getInstance().sendEvent(BusEvent.Type.DIFF_FILE);
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        worker.execute();
    }

    /**
     * Compares two directory nodes in two stages. First the tree loads both nodes while a
     * non-modal dialog shows an indeterminate bar. The loadNodes callback then makes the dialog
     * modal with a determinate bar and starts the worker, which builds the diff model in 5 phases.
     * An empty result shows "No differences found"; any other result goes into the context,
     * followed by DIFF_DIR.
     */
    public static void diffDir(final TreeType leftNode, final TreeType rightNode, final Constants.Mode diffSource, final BaseTree tree) {
        final ModalProgressDialog dialog = new ModalProgressDialog("<html><i>Calculating differences...</i>");
        dialog.setModal(false);
        dialog.getProgBar().setIndeterminate(true);
        dialog.getProgBar().setStringPainted(false);
        final WaitIndicator waitIndicator = new WaitIndicator((JFrame)Launcher.getMainFrame().getFrame());

        final ProgressBarSwingWorker worker = new ProgressBarSwingWorker<TreeTableModel>(dialog.getProgBar()) {
            @Override
            public TreeTableModel doInBackground() throws Exception {
                return new DiffTreeTableModel(leftNode, rightNode, this, tree);
            }

            @Override
            protected void done () {
                super.done();
                try {
                    // The dialog is closed before get(), so it also closes when building the model
                    // failed.
                    dialog.setVisible(false);
                    dialog.dispose();

                    final TreeTableModel model = get();
                    // The number of root children decides the outcome; zero means the two trees
                    // have no differences.
                    int count = model.getChildCount(model.getRoot());
                    if (count == 0) {
                        final JLabel label = new JLabel("No differences found");
                        JOptionPane.showMessageDialog(Launcher.getMainFrame().getFrame(), label, "Portal Spy - Compare Trees", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        final Context ctx = Launcher.getMainFrame().getActualContext();
                        ctx.setData("currentDiffSource", diffSource);
                        ctx.setData("currentDiffModel", model);
                        Bus.getInstance().sendEvent(BusEvent.Type.DIFF_DIR);
                    }
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    waitIndicator.dispose();
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }
        };
        // Sets the number of phases the progress bar worker reports progress over while the model
        // is built.
        worker.setTotalPhases(5);
        
        // Starts the comparison only after loadNodes has finished loading both nodes.
        Runnable callback = () -> {
            dialog.setModal(true);
            dialog.getProgBar().setIndeterminate(false);
            dialog.getProgBar().setStringPainted(true);
            worker.execute();
        };

        dialog.setVisible(true);
        tree.loadNodes(true, true, false, true, callback, leftNode, rightNode);
    }

    public static void logTest() {
        LOG.debug("Events.logTest called.");
    }

    public static void log(Object object) {
        LOG.debug(object);
    }

    /**
     * Runs the named diag call on a new thread, so the caller does not wait. A failure is only
     * logged, with no feedback in the UI.
     */
    public static void diag(final PortalInstanceResource pir, final String methodName) {
        Thread t = new Thread(() -> {
            try {
                pir.getAdapter().diag(methodName);
            } catch (Exception e) {
                LOG.error(e);
            }
        });
        t.start();
    }

    /**
     * Resets the instance's cache on a new thread; a failure is only logged.
     */
    public static void resetCache(final PortalInstanceResource pir) {
        Thread t = new Thread(() -> {
            try {
                pir.getAdapter().resetCache();
            } catch (Exception e) {
                LOG.error(e);
            }
        });
        t.start();
    }


    /**
     * Drives the frame's progress display through two phases of 100 steps, each step sleeping 50
     * ms, so about 5 seconds per phase. It returns 1 when the frame reports a stop, when
     * interrupted, or on any exception, and 0 when both phases complete.
     */
    public static Object test(AbstractFrame frame) {
        LOG.debug("test called");

        try {
            frame.setInfoText("Checking cell");
            frame.setProgressMin(0);
            frame.setProgressMax(100);
            // isStoppedCommand is tested before each step, so a stop request ends the phase within
            // one 50 ms step. The value goes from 1 to 100.
            for (int i = 0; !frame.isStoppedCommand() && (i < 100); i++) {
                try {
                    Thread.sleep(50);
                } catch (final InterruptedException ie) {
                    LOG.error(ie);
                    return 1;
                }
                frame.setProgressValue(i+1);
            }
            if (frame.isStoppedCommand()) {
                return 1;
            }
            frame.setInfoText("Removing unnecessary cells");
            frame.setProgressMin(0);
            frame.setProgressMax(100);
            for (int i = 0; !frame.isStoppedCommand() && (i < 100); i++) {
                try {
                    Thread.sleep(50);
                } catch (final InterruptedException ie) {
                    LOG.error(ie);
                    return 1;
                }
                frame.setProgressValue(i+1);
            }
            if (frame.isStoppedCommand()) {
                return 1;
            }
            frame.setInfoText("Commiting the changes");
            frame.setInfoText("Finished");
        } catch (Exception eee) {
            LOG.error("Can't load save region", eee);
            return 1;
        }   
        return 0;
    }

    /**
     * Regular monitoring: no delay, every 12 seconds, a duration of -1, and not a restart monitor.
     */
    public static void startServerMonitor(ServerResource sr) {
        startServerMonitor(sr, 0, SERVER_MONITOR_INTERVAL, -1, false);
    }

    /**
     * Always cancels the resource's existing monitor first, then builds a new ServerMonitor,
     * because a TimerTask can be scheduled only once. Delay and interval are in seconds and become
     * milliseconds for Timer.schedule, which repeats with a fixed delay. For example, a restart
     * monitor is scheduled with 0 ms delay and a 3000 ms period.
     */
    static void startServerMonitor(ServerResource sr, int delay, int interval, int duration, boolean restartMonitor) {
        stopServerMonitor(sr);

        final ServerMonitor serverMonitor = new ServerMonitor(sr, duration, restartMonitor);
        // The map entry is added before scheduling, so isRestarting already sees the new monitor
        // when its first run starts.
        SERVER_MONITORS.put(sr, serverMonitor);
        LOG.debug("Scheduling server monitor with delay/interval: " + delay + "/" + interval);
        BACKGROUND_TIMER.schedule(serverMonitor, delay * 1000, interval * 1000);
        LOG.debug("Started server monitor for resource " + sr.getDisplayName());
    }

    /**
     * Does nothing when no monitor is registered. TimerTask.cancel stops future runs, but a run
     * already in progress finishes. The entry is removed after cancelling so the map only holds
     * live monitors.
     */
    static void stopServerMonitor(ServerResource sr) {
        final ServerMonitor monitor = SERVER_MONITORS.get(sr);
        if (monitor != null) {
            monitor.cancel();
            SERVER_MONITORS.remove(sr);
            LOG.debug("Cancelled server monitor for resource " + sr.getDisplayName());
        }
    }

}

/*
 * Provides an outline tree for Ant build files that reuses the XML outline machinery and lets a
 * double-click on a leaf node run that node's element as an Ant target. The static block registers
 * the "text/ant" language support and maps it to the XML token maker when the class is first
 * loaded, so checkForXmlParsing can look that support up. A run starts Ant as a child process in
 * the build file's directory. A separate thread streams its merged output, line by line, to the
 * Ant tab of the message pane.
 */
package com.lannobex.portalspy.ant;

import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.ui.CodeEditor;
import com.lannobex.portalspy.ui.MessagePane;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fife.rsta.ac.LanguageSupport;
import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.rsta.ac.xml.XmlLanguageSupport;
import org.fife.rsta.ac.xml.XmlParser;
import org.fife.rsta.ac.xml.tree.OpenXmlOutlineTree;
import org.fife.rsta.ac.xml.tree.XmlTreeNode;
import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.milalix.model.Context;

public class AntOutlineTree extends OpenXmlOutlineTree {

    static {
        LanguageSupportFactory.get().addLanguageSupport("text/ant", AntLanguageSupport.class.getName());
        AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory)TokenMakerFactory.getDefaultInstance();
        atmf.putMapping("text/ant", "org.fife.ui.rsyntaxtextarea.modes.XMLTokenMaker");
    }

    private static final Log LOG = LogFactory.getLog(AntOutlineTree.class);

    public AntOutlineTree() {
        super(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    Object lastComp = getLastSelectedPathComponent();
                    // Only childless nodes are run as targets; a double-click on a node with
                    // children is left to the tree's own handling.
                    if (lastComp != null && lastComp instanceof XmlTreeNode
                            && ((XmlTreeNode)lastComp).getChildCount() == 0) {
                        XmlTreeNode node = (XmlTreeNode)lastComp;
                        String target = node.getElement();
                        // The editor's path is taken as the build file. If it has no parent
                        // directory, builddir is null, and the NullPointerException is caught and
                        // logged below.
                        String buildfile = ((CodeEditor)textArea).getPath();
                        File builddir = new File(buildfile).getParentFile();
                        try {
                            // The running JVM's home, the Ant directory and the build directory
                            // are passed as properties, so the build resolves paths against the
                            // build file's folder.
                            String javaprop = "-Djava.home=" + System.getProperty("java.home");
                            String antprop = "-Dant.home=" + DirUtils.getAntDir();
                            String userdirprop = "-Duser.dir=" + builddir.getPath();
                            ProcessBuilder pb = new ProcessBuilder(
                                    DirUtils.getAntExecutable().getPath(),
                                    "-f",
                                    buildfile,
                                    javaprop,
                                    antprop,
                                    userdirprop,
                                    target);
                            // Merging stderr into stdout lets the one reader below capture both
                            // streams, so neither pipe is left unread.
                            pb.redirectErrorStream(true);
                            pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
                            pb.environment().put("ANT_HOME", DirUtils.getAntDir().getPath());
                            pb.directory(builddir);
                            Process p = pb.start();
                            Context ctx = Launcher.getMainFrame().getActualContext();
                            MessagePane logs = (MessagePane)ctx.getWidget("messagetabs");
                            // Reading on its own thread keeps the Swing event thread free while
                            // Ant runs. The loop ends when the process closes its output.
                            Thread streamer = new Thread(() -> {
                                try {
                                    try (BufferedReader in = new BufferedReader(
                                            new InputStreamReader(p.getInputStream()))) {
                                        // Closing this writer also closes the Ant tab stream once
                                        // the output is exhausted.
                                        try (OutputStreamWriter out = new OutputStreamWriter(logs.getAntTabStream())) {
                                            String line;
                                            while ((line = in.readLine()) != null) {
                                                // Any stray CR or LF is removed and the platform
                                                // separator appended. The flush after each line
                                                // makes output appear as it is produced.
                                                out.write(line.replaceAll("[\\r\\n]", ""));
                                                out.write(System.lineSeparator());
                                                out.flush();
                                            }
                                        }
                                    }
                                } catch (Exception e2) {
                                    // Read or write failures are only logged, and the Ant process
                                    // is not stopped.
                                    LOG.error(e2);
                                }
                            });
                            streamer.start();
                        } catch (Exception e1) {
                            LOG.error(e1);
                        }
                    }
            }
        }
        });
    }

    /**
     * The old parser's AST listener is removed first so it stops pushing updates into this tree.
     * The "text/ant" support must be an XmlLanguageSupport for the cast to hold.
     */
    protected void checkForXmlParsing() {
        if (parser != null) {
            parser.removePropertyChangeListener(XmlParser.PROPERTY_AST, listener);
            parser = null;
        }
        LanguageSupportFactory lsf = LanguageSupportFactory.get();
        LanguageSupport support = lsf.getSupportFor("text/ant");
        XmlLanguageSupport xls = (XmlLanguageSupport)support;
        parser = xls.getParser(textArea);
        if (parser != null) {
            parser.addPropertyChangeListener(XmlParser.PROPERTY_AST, listener);
            // The current AST is shown at once rather than waiting for the next property change.
            // With no parser, the tree is cleared.
            XmlTreeNode root = parser.getAst();
            update(root);
        }
        else {
            update((XmlTreeNode)null);
        }
    }
}

/*
 * Starts the desktop application and holds the frames and splash screen that other code reads.
 * main configures log4j and installs application handlers for proxy selection, credential
 * requests, URL protocols and cookies, then sets the look and feel and stored log level. Next it
 * moves a splash screen through 20, 40, 60 and 80 while it starts version control, the web client
 * and the JavaFX runtime, then constructs a Launcher, which puts a SwingEngine into a shared
 * context and launches the GUI from init.xml. Static fields hold the main frame, browser frame,
 * splash and progress bar; executeCommand forwards commands to the main frame once setMainFrame
 * has stored it. After launch main verifies the license and may check for updates; any exception
 * that escapes main exits with status 1.
 */
package com.lannobex.portalspy.framework;

import com.github.markusbernhardt.proxy.util.Logger;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.browser.Browser;
import com.lannobex.portalspy.browser.CookieManager;
import com.lannobex.portalspy.browser.NetworkConfig;
import com.lannobex.portalspy.browser.PassthroughProxySelector;
import com.lannobex.portalspy.browser.WebClient;
import com.lannobex.portalspy.license.LicenseException;
import com.lannobex.portalspy.license.LicenseStore;
import com.lannobex.portalspy.resource.PortalRecordedResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.ui.ImageUtils;
import com.lannobex.portalspy.ui.Splash;
import com.lannobex.portalspy.versioning.VersionControlManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.milalix.MilaLix;
import org.milalix.framework.IndependentFrame;
import org.milalix.model.Context;
import org.milalix.model.ContextBinder;
import org.milalix.model.GenericContext;
import org.swixml.SwingEngine;
import org.swixml.converters.PrimitiveConverter;

/**
 * Launches Siterise.
 *
 * <p>
 * Can also be used as an command entry point for controlling
 * Siterise externally.  See {@link #executeCommand(java.lang.Object, java.lang.String)}.
 * </p>
 */
public class Launcher
{
    private static final Log LOG = LogFactory.getLog( Launcher.class );
    /**
     * Ordered from largest to smallest; setIconImages turns each entry into logoNN.png under
     * FRAME_ICON_PATH, for example logo128.png.
     */
    private static final String[] FRAME_ICON_SIZES = new String[] {"128", "64", "48", "32", "16"};
    private static final String FRAME_ICON_PATH = "com/lannobex/portalspy/images/splash/";
    /**
     * Null until setMainFrame runs; executeCommand, hideSplash, die and the splash listener all
     * check for null before use.
     */
    private static IndependentFrame mainFrame;
    private static IndependentFrame browserFrame;
    /**
     * Stays null when the nosplash property is true, and also until the EDT runs the creation
     * queued by showSplash, so setSplashValue may skip early progress values.
     */
    private static Splash splash;
    private static JProgressBar mainProgBar;
    

    /**
     * Entry point to start the Siterise application.
     */
    public Launcher()
        {
        // The engine is built against this instance, and its localizer supplies the application
        // title that is logged.
        SwingEngine swix = new SwingEngine(this);
        LOG.info("Launching " + swix.getLocalizer().getString("app_Title") );

        /*
         * Log useful proxy information.
         */
        URI uri = null;
        // The URI is only used to ask the default ProxySelector which proxies it would pick, and
        // those are logged at debug level; a syntax error leaves it null and is only logged.
        try
            {
            uri = new URI( "https://feedback.example/scripts/feedback.php" );
            }
        catch (URISyntaxException e)
            {
            LOG.warn( e );
            }

        // main installs PassthroughProxySelector before it constructs a Launcher, so this loop
        // logs that selector's answer.
        for ( Proxy p : ProxySelector.getDefault().select( uri ) )
            {
            LOG.debug( "Proxy: " + p );
            }

        Charset cs = Charset.defaultCharset();
        LOG.debug( "System default character set: " + cs.name() );

        // Registers these classes as constant providers, so attribute values in the XML GUI
        // descriptions can name their fields.
        PrimitiveConverter.addConstantProvider( Constants.class );
        PrimitiveConverter.addConstantProvider( SwingConstants.class );

        // The context is bound under "siterise" and given the engine before the launch below, so
        // both are already in place when the GUI is built.
        Context psContext = new GenericContext();
        ContextBinder.getInstance().setContext( "siterise", psContext );

        psContext.setData( "swingEngineKey", swix );
        try
            {
            // invokeAndWait blocks the main thread until the launch has run on the EDT; any
            // failure, wrapped or not, is only logged, so main still goes on to hideSplash.
            SwingUtilities.invokeAndWait(() -> MilaLix.launch(
                "com/lannobex/portalspy/milalix/gui/init.xml") );
            }
        catch (Exception e)
            {
            LOG.error(e);
            }
        }

    /**
     * Executes a command relative to Siterise's main frame.
     * @param command the command to execute.
     * @return the command's result, 1 if the main frame is uninitialized
     */
    public static int executeCommand(
        String command )
        {
        // A null caller makes the two-argument form call the single-argument executeCommand on the
        // main frame.
        return executeCommand( null, command );
        }

    /**
     * Executes a command relative to Siterise's main frame.
     * @param caller the calling class
     * @param command the command to execute.
     * @return the command's result, 1 if the main frame is uninitialized
     */
    public static int executeCommand(
        Object caller,
        String command )
        {
        String message = "Launcher.executeCommand called " + command + " by " + caller;
        // A call from another thread is still carried out; it only logs a warning instead of a
        // debug message.
        if ( !SwingUtilities.isEventDispatchThread() )
            {
            LOG.warn( message + " NOT ON EDT!" );
            }
        else
            {
            LOG.debug( message );
            }

        if ( mainFrame == null )
            {
            LOG.error( "Launcher.mainFrame uninitialized." );
            // Returned when no main frame has been stored yet, for example when a command is
            // issued before the GUI launch has called setMainFrame.
            return 1;
            }

        return ( (caller != null) ? mainFrame.executeCommand( caller, command )
                                  : mainFrame.executeCommand( command ) );
        }

    public static JProgressBar getMainProgBar()
        {
        return mainProgBar;
        }

    public static void setMainProgBar( JProgressBar mainProgBar )
        {
        Launcher.mainProgBar = mainProgBar;
        }
        
    /**
     * @return main application frame
     */
    public static IndependentFrame getMainFrame()
        {
        return mainFrame;
        }

    public static void setMainFrame(IndependentFrame mainFrame)
        {
        // The frame must not be null, because the next line calls getFrame on it.
        Launcher.mainFrame = mainFrame;

        // Every frame stored here also gets the application icons.
        setIconImages( mainFrame.getFrame() );
        }

    public static IndependentFrame getBrowserFrame()
        {
        return browserFrame;
        }

    public static void setBrowserFrame( IndependentFrame browserFrame )
        {
        Launcher.browserFrame = browserFrame;
        }

    /**
     * Loads all five sizes, from logo128.png down to logo16.png, and gives them to the window,
     * which picks the size that best fits each place an icon is shown.
     */
    public static void setIconImages( Window window )
        {
        // The icons are the same except for the size. The following
        // call will add the icons to the frame from largest to
        // smallest.
        List<Image> icons = new ArrayList<Image>();

        for ( String iconSize : FRAME_ICON_SIZES )
            {
            String path = FRAME_ICON_PATH + "logo" + iconSize + ".png";
            icons.add(ImageUtils.createBufferedImage( path ) );
            }

        window.setIconImages(icons);
        }

    public static String getAboutText()
        {
        String aboutText = "";

        try
            {
            // If the resource cannot be read, the IOException is only logged and the empty string
            // is returned.
            aboutText = FileUtils.resourceFileToString( "com/lannobex/portalspy/about.html");
            }
        catch (IOException ioe)
            {
            LOG.error( ioe );
            }

        return aboutText;
        }

    /**
     * Puts license info arrays and keys for the look and feel and its add-ons into UIManager
     * before the look and feel is set, then may replace the repaint manager with an EDT checker.
     */
    public static void initLookAndFeel()
        {
        String licenseeString = "Licensee=Example Licensee";
        String LRN = "LicenseRegistrationNumber=YOUR_REGISTRATION_NUMBER";
        String[] li =
            {
            licenseeString,
            LRN,
            "Product=Synthetica",
            "LicenseType=Small Business License",
            "ExpireDate=--.--.----",
            "MaxVersion=2.17.999"
            };

        // These entries go into UIManager before setLookAndFeel below, so they are present when
        // the look and feel is installed.
        UIManager.put("Synthetica.license.info", li);
        UIManager.put("Synthetica.license.key", "YOUR_SYNTHETICA_LICENSE_KEY");

        String[] li2 =
            {
            licenseeString,
            LRN,
            "Product=SyntheticaAddons",
            "LicenseType=Small Business License",
            "ExpireDate=--.--.----",
            "MaxVersion=1.8.999"
            };

        UIManager.put("SyntheticaAddons.license.info", li2);
        UIManager.put("SyntheticaAddons.license.key", "YOUR_SYNTHETICA_ADDONS_LICENSE_KEY");

        try
            {
            UIManager.setLookAndFeel( "de.javasoft.plaf.synthetica.SyntheticaAluOxideLookAndFeel" );

            //Optionally install a repaint manager that reports EDT violations
            if ( Boolean.valueOf( System.getProperty("edtcheck")) )
                {
                LOG.debug("EDT checking enabled.");

                // The checker is loaded by name through reflection; if the class cannot be found
                // or created, the catch below only logs it and the look and feel already set stays
                // in place.
                Class edtTesterClass =
                    Class.forName("org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager");
                RepaintManager.setCurrentManager(
                    (RepaintManager)edtTesterClass.newInstance());
	            }

            }
        catch ( Exception e )
            {
            LOG.error( e );
            }
        }

    @SuppressWarnings("StringEquality")
    public static void main( String[] args )
        {
        try
            {
            // log4j is configured first, so every later step in main can log.
            PropertyConfigurator.configure(
                Launcher.class.getClassLoader().getResource(
                    "com/lannobex/portalspy/config/log/log4j.properties" ) );

            //  Pass through proxy settings directly from the OS.
            //
            System.setProperty( "java.net.useSystemProxies", "true" );
            // With useSystemProxies the JDK reads proxy settings from the operating system; the
            // non-proxy host list is then cleared and PassthroughProxySelector replaces the
            // default selector.
            System.setProperty( "http.nonProxyHosts", "" );
            ProxySelector.setDefault( new PassthroughProxySelector() );

            //  Answer proxy and basic auth requests.
            Authenticator.setDefault(
                new Authenticator()
                    {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                        {
                        PasswordAuthentication retval = null;

                        // The username and password rows are built before the switch and reused by
                        // both the proxy and server dialogs.
                        JTextField username = new JTextField();
                        username.setPreferredSize(new Dimension(120, 24));

                        JPasswordField password = new JPasswordField();
                        password.setPreferredSize(new Dimension(120, 24));

                        JPanel firstRow = new JPanel();
                        JPanel secondRow = new JPanel();

                        firstRow.add(new JLabel("Username:"));
                        firstRow.add(username);

                        secondRow.add(new JLabel("Password:"));
                        secondRow.add(password);

                        switch( getRequestorType() )
                            {
                            case PROXY    :
                                LOG.debug( "responding to proxy auth request" );

                                String pUsername, pPassword;
                                NetworkConfig nc = null;
                                try
                                    {
                                    // A failed load leaves nc null, which falls through to the
                                    // warning below and no credentials.
                                    nc = NetworkConfig.load();
                                    }
                                catch (Exception e)
                                    {
                                    LOG.warn( e );
                                    }

                                if ( (nc != null) &&
                                     (nc.getProxyType() != NetworkConfig.ProxyType.NONE) )
                                    {
                                    // Saved credentials are used only when the save flag is set
                                    // and both the username and the password are present;
                                    // otherwise the user is prompted.
                                    if ( nc.isSaveCredentials() && (nc.getUsername() != null) &&
                                         (nc.getPassword() != null) )
                                        {
                                        LOG.debug( "using saved proxy credentials" );
                                        retval = new PasswordAuthentication(nc.getUsername(),
                                            nc.getPassword().toCharArray());
                                        }
                                    else
                                        {
                                        LOG.debug( "prompting user for proxy credentials" );

                                        // The box starts checked, so credentials are saved unless
                                        // the user unchecks it.
                                        JCheckBox saveCreds = new JCheckBox("Save proxy credentials?", true);

                                        JPanel panel = new JPanel(new GridLayout(3, 1, 0, 0));
                                        JPanel thirdRow = new JPanel();
                                        thirdRow.add(saveCreds);

                                        panel.add(firstRow);
                                        panel.add(secondRow);
                                        panel.add(thirdRow);

                                        // The dialog uses the main frame's window as its parent;
                                        // Cancel or closing it leaves retval null, so the proxy
                                        // request gets no credentials.
                                        if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
                                            Launcher.getMainFrame().getFrame(),
                                            panel, "Proxy Authentication",
                                            JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.PLAIN_MESSAGE ) )
                                            {
                                            pUsername = username.getText();
                                            pPassword = new String(password.getPassword());

                                            //  If the user opted to save credentials, store in
                                            //  NetworkConfig object that is persisted for reuse.
                                            if (saveCreds.isSelected())
                                                {
                                                nc.setUsername(pUsername);
                                                nc.setPassword(pPassword);
                                                // A failed save is only logged; the entered
                                                // credentials are still returned for this request.
                                                try
                                                    {
                                                    nc.save();
                                                    }
                                                catch (Exception e)
                                                    {
                                                    LOG.warn( e );
                                                    }
                                                }


                                            retval = new PasswordAuthentication(
                                                pUsername, pPassword.toCharArray() );
                                            }
                                        }
                                    }
                                else
                                    {
                                    LOG.warn( "no proxy detected or configured, skipping proxy auth request" );
                                    }

                                break;
                            case SERVER :
                                // Only the basic scheme on threads whose names start with
                                // "URL-Loader-" is handled; any other server request returns null.
                                if ( ("basic".equals( getRequestingScheme() )) &&
                                     Thread.currentThread().getName().startsWith( "URL-Loader-" ) )
                                    {
                                    // When a browser frame exists, its context supplies the frame
                                    // used as the dialog parent and the browser component whose
                                    // mode picks how to answer.
                                    IndependentFrame indF = Launcher.getBrowserFrame();
                                    if ( indF != null )
                                        {
                                        Context ctx = indF.getActualContext();
                                        JFrame browserFrame = (JFrame) ctx.getWidget("browserframe");
                                        Browser b = ( Browser )ctx.getWidget( "browserComponent" );
                                        Browser.Mode mode = b.getMode();

                                        // In every mode except REPLAY the user is prompted; in
                                        // RECORD mode the answer is also stored on the browser as
                                        // its recorded basic auth.
                                        if ( mode != Browser.Mode.REPLAY )
                                            {
                                            LOG.debug( "Siterise browser basic auth prompt" );

                                            JPanel panel = new JPanel(new GridLayout(2, 1, 0, 0));
                                            panel.add(firstRow);
                                            panel.add(secondRow);

                                            if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
                                                browserFrame, panel, "Basic Authentication",
                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) )
                                                {
                                                pUsername = username.getText();
                                                char[] pPv = password.getPassword();

                                                retval = new  PasswordAuthentication( pUsername, pPv );
                                                if ( mode == Browser.Mode.RECORD )
                                                    {
                                                    b.setRecordedBasicAuth( retval );
                                                    }
                                                }
                                            }
                                        else
                                            {
                                            //  In replay mode, use the credentials of the
                                            //  browser's recorded resource.
                                            PortalRecordedResource prr =
                                                b.getPortalRecordedResource();
                                            // In REPLAY mode there is no prompt: the recorded
                                            // resource's username and password are used if a
                                            // username exists, otherwise null is returned.
                                            if ( (prr != null ) && (prr.getUsername() != null) )
                                                {
                                                retval = new  PasswordAuthentication(
                                                    prr.getUsername(), prr.getPassword().toCharArray() );
                                                }
                                            }
                                        }
                                    else
                                        {
                                        URL reqURL = this.getRequestingURL();
                                        String baseURL = reqURL.getProtocol() + "://" + reqURL.getAuthority();

                                        try
                                            {
                                            List<PortalRecordedResource> lPRRs =
                                                (List<PortalRecordedResource>) (List) ResourceManager.getInstance().listResources( PortalRecordedResource.class );
                                            // The first matching resource with a username wins; an
                                            // exception while listing is only logged and leaves
                                            // retval null.
                                            for ( PortalRecordedResource prr : lPRRs )
                                                {
                                                if ( prr.getPortalURL().contains( baseURL ) )
                                                    {
                                                    if ( prr.getUsername() != null )
                                                        {
                                                        retval = new  PasswordAuthentication(
                                                            prr.getUsername(), prr.getPassword().toCharArray());
                                                        break;
                                                        }
                                                    }
                                                }
                                            }
                                        catch ( Exception e )
                                            {
                                            LOG.error( e );
                                            }
                                        }
                                    }
                            break;

                            }

                        return retval;
                        }
                    }
                );

            // The JDK looks up protocol handlers in this package as <package>.<protocol>.Handler
            // classes before its built-in ones.
            System.setProperty( "java.protocol.handler.pkgs", "com.lannobex.portalspy.browser" );
            CookieHandler.setDefault( new CookieManager() );

            // These properties only affect macOS window and menu behavior; swing.aatext turns on
            // antialiased text in Swing.
            System.setProperty("apple.awt.showGrowBox", "true");
            System.setProperty( "com.apple.mrj.application.growbox.intrudes", "true");
            System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "Siterise");
            System.setProperty("swing.aatext", "true");

            System.setProperty("file.encoding", "UTF-8");

            // The look and feel is set here, before the splash and GUI create their Swing
            // components.
            initLookAndFeel();

            //  Check for patch zip files to install
            PatchUtils.checkForLocalPatch();

            // Applies the stored level, or INFO stored on first run, to the "com.lannobex" logger,
            // which replaces the level read from log4j.properties.
            LogUtils.setLogLevel( LogUtils.getLogLevel() );

            // Sends the proxy library's log messages to this class's log, prefixed with the source
            // class; TRACE is logged as debug and the extra arguments are not used.
            Logger.setBackend(
                new Logger.LogBackEnd()
                    {
                    @Override
                    public void log(
                        Class<?> aClass,
                        Logger.LogLevel logLevel,
                        String s,
                        Object... objects )
                        {
                        String msg = "[Via " + aClass.getName() + "]: " + s;
                        switch ( logLevel )
                            {
                            case TRACE:
                            case DEBUG:
                                LOG.debug( msg );
                                break;
                            case INFO:
                                LOG.info( msg );
                                break;
                            case WARNING:
                                LOG.warn( msg );
                                break;
                            case ERROR:
                                LOG.error( msg );
                                break;
                            }
                        }

                    // Returns true for every level, so filtering is left to the level of LOG
                    // itself.
                    public boolean isLogginEnabled( Logger.LogLevel logLevel )
                        {
                        return true;
                        }
                    }
                );

            // Turn off MacOSX support
            SwingEngine.setMacOSXSuport(false);
            // The resource bundle and default English locale are set before the GUI is launched,
            // so they apply when it is built.
            SwingEngine.setResourceBundleName( "com.lannobex.portalspy.config.locale.main" );
            SwingEngine.setDefaultLocale(new Locale("en"));

            // show the splash screen
            showSplash();
            // The splash is created later on the EDT, so this first value may arrive before the
            // splash exists and is then skipped.
            setSplashValue(20);

            //  Initialize the version control manager
            VersionControlManager.getInstance();
            setSplashValue(40);

            new WebClient();
            setSplashValue( 60 );

            // Creating a JFXPanel on the EDT starts the JavaFX runtime; turning off implicit exit
            // keeps it running after the last JavaFX window closes.
            SwingUtilities.invokeAndWait( () -> {
                new JFXPanel();
                }
            );
            Platform.runLater( () -> Platform.setImplicitExit( false ) );

            setSplashValue( 80 );

            // The constructor blocks until the GUI launch on the EDT has finished, so the main
            // frame may be set by the time hideSplash runs.
            new Launcher();

            hideSplash();

            try
                {
                // License failures whose message is null or lacks the phrase below queue the
                // "nolicense" command on the EDT; a message with the phrase is only logged as a
                // warning.
                LicenseStore.getInstance().verify();
                }
            catch( LicenseException le )
                {
                String errorMessage = le.getMessage();

                //  A missing key provider is only logged; any other license
                //  failure shows the no license dialog.
                if ( (errorMessage == null) ||
                     (errorMessage != null &&
                     !errorMessage.toLowerCase().contains( "no installed provider supports this key" )) )
                    {
                    SwingUtilities.invokeLater( () -> Launcher.executeCommand( "nolicense" ) );
                    }
                else
                    {
                    LOG.warn(errorMessage);
                    }
                }

            // Unlike the other steps, an exception from loading the network config here reaches
            // the outer catch and ends the program.
            if (NetworkConfig.load().isCheckForUpgrade())
                {
                PatchUtils.checkForUpdates(false);
                }
            }
        catch ( Exception e )
            {
            // Any exception that escapes the startup steps is printed and logged as fatal, and the
            // JVM exits with status 1.
            System.err.println( e.getMessage() );
            e.printStackTrace();
            LOG.fatal(e);
            System.exit(1);
            }
        }

    private static void showSplash()
        {
        // Skipped when the nosplash property is "true", so splash stays null and setSplashValue
        // and hideSplash do nothing with it.
        if ( !Boolean.valueOf( System.getProperty("nosplash")) )
            {
            // Whenever the splash calls this listener, it shows the main frame if one has been
            // stored.
            Splash.Listener listener = () ->
                {
                if ( mainFrame != null )
                    {
                    mainFrame.getFrame().setVisible( true );
	                }
                };

            // The splash is built and started on the EDT, so it does not exist yet when this
            // method returns.
            SwingUtilities.invokeLater( () ->
                {
                splash = new Splash( listener );
                splash.startSplash();
                }
            );
            }
        }

    /**
     * Sets the progress of the Siterise load sequence.
     * @param value  progress value
     */
    public static void setSplashValue( int value )
        {
        LOG.debug( "set splash value: " + value );
        // Values that come before the splash exists, or when it is disabled, are logged but not
        // shown.
        if ( splash != null )
            {
            splash.progressTo(value);
	        }
        }

    private static void hideSplash()
        {
        //  Fast forward the splash to 100%
        if ( splash != null )
            {
            splash.progressTo(100);
	        }
        //  Ensure main frame is visible even in the case where we didn't register
        //  a splash screen
        if ( mainFrame != null )
            {
            // Shows the frame here in case no splash listener has shown it, for example when
            // nosplash is set.
            if ( !mainFrame.getFrame().isVisible() )
                {
                mainFrame.getFrame().setVisible(true);
                }
            // The check compares the start of the lowercased os.name with "mac".
            if ( System.getProperty( "os.name" ).toLowerCase().startsWith( "mac" ) )
                {
                try
                    {
                    // an opaque background (alpha 255) makes the window's peer opaque
                    Window frame = mainFrame.getFrame();
                    frame.setBackground(new Color(frame.getBackground().getRGB()));
                    }
                catch ( Exception e )
                    {
                    LOG.error(e);
                    }
                }
            }
        }

    /**
     * Kill the program and display an error message.
     * @param error text describing the shutdown reason
     */
    public static void die( String error )
        {
        // hideSplash runs first, so the splash is at 100 and the main frame is visible before the
        // error dialog appears.
        hideSplash();

        Component parent = ( mainFrame != null ) ? mainFrame.getFrame() : null;
        // The dialog is modal and blocks until it is dismissed; only after that are the error
        // logged and the JVM ended with status 1.
        JOptionPane.showMessageDialog( parent, error, "Siterise Closing", JOptionPane.ERROR_MESSAGE );
        LOG.error( error );
        System.exit(1);
        }

    /**
     * Refreshes the UI.
     */
    public static void refresh()
        {
        if ( mainFrame != null )
            {
            // The old frame is disposed before the relaunch; unlike the constructor, this launch
            // runs on the calling thread without invokeAndWait.
            mainFrame.getFrame().dispose();
	        }
        MilaLix.launch( "com/lannobex/portalspy/milalix/gui/init.xml" );
        }

}

/*
 * Sets the log4j level of the "com.lannobex" logger from the LogLevel enum and stores the choice
 * through DBManager under "logLevel", so getLogLevel can restore it at startup; when nothing is
 * stored it returns INFO and stores it. Two static flags record whether HTTP headers or bodies are
 * traced, so turning one off leaves the shared HTTP client and HtmlUnit loggers at DEBUG while the
 * other is still on.
 */
package com.lannobex.portalspy.framework;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Controls the application log level and HTTP trace logging.
 */
public class LogUtils
    {
    /**
     * These flags are shared by the two trace setters, so each one can see whether the other still
     * needs the shared loggers at DEBUG.
     */
    private static boolean TRACEHEADERS = false;
    private static boolean TRACEBODIES = false;

    private static String LOGLEVEL = "logLevel";
    private static final Log LOG = LogFactory.getLog( LogUtils.class );

    public enum LogLevel
        {
        /**
         * Numbers run from 5 for DEBUG, the most verbose, down to 2 for ERROR; getLogLevel(int)
         * maps integers onto them.
         */
        DEBUG(5), INFO(4), WARNING(3), ERROR(2);

        private final int intLevel;

        LogLevel(int intLevel)
            {
            this.intLevel = intLevel;
            }

        public int getIntLevel()
            {
            return intLevel;
            }
        }


    public static void setLogLevelName( String logLevelName )
        {
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
        // exactly a constant.
        setLogLevel( LogLevel.valueOf(logLevelName) );
        }

    public static void setLogLevel( LogLevel logLevel)
        {
        Logger logger = Logger.getLogger( "com.lannobex" );
        // log4j spells the warning level WARN, so WARNING is renamed; the other constants map by
        // name. Every call also stores the level.
        logger.setLevel( Level.toLevel( logLevel == LogLevel.WARNING ? "WARN" : logLevel.name() ) );
        LogUtils.storeLogLevel( logLevel );
        }

    private static void storeLogLevel( LogLevel logLevel )
        {
        try
            {
            // A failed store is only logged; the level already set on the logger stays in effect
            // for this run.
            DBManager.getInstance().storeObject(LOGLEVEL, logLevel);
            }
        catch (Exception e)
            {
            LOG.error(e);
            }
        }

    public static LogLevel getLogLevel()
        {
        // INFO is returned by default; it is written back only when nothing is stored, not when
        // the lookup throws.
        LogLevel retval = LogLevel.INFO;
        try
            {
            LogLevel level = (LogLevel) DBManager.getInstance().retrieveObject(LOGLEVEL);
            if ( level != null )
                {
                retval = level;
                }
            else
                {
                storeLogLevel( retval );
                }
            }
        catch (Exception e)
            {
            LOG.error( e );
            }

        return retval;
        }

    public static LogLevel getLogLevel( String logLevelName )
        {
        return LogLevel.valueOf( logLevelName );
        }

    public static LogLevel getLogLevel( int logLevel )
        {
        // Clamps into 2..5 before the lookup, so 7 gives DEBUG and 0 gives ERROR; each value from
        // 2 to 5 has a constant, so the result is never null.
        if (logLevel > 5)
            {
            logLevel = 5;
            }
        else if (logLevel < 2)
            {
            logLevel = 2;
            }

        LogLevel retval = null;
        for( LogLevel e : LogLevel.values() )
            {
            if( e.getIntLevel() == logLevel)
                {
                retval = e;
                break;
                }
            }

        return retval;
        }

    /**
     * Turning tracing on sets the HTTP client, HtmlUnit and header loggers to DEBUG; turning it
     * off returns the header logger to the root level, and the shared loggers only when body
     * tracing is also off.
     */
    public static void setTraceHTTPHeaders( boolean traceHeaders )
        {
        LOG.debug("setting trace HTTP headers to " + traceHeaders);

        TRACEHEADERS = traceHeaders;
        Logger httpClientLogger = Logger.getLogger( "org.apache.http" );
        Logger htmlUnitLogger = Logger.getLogger( "com.gargoylesoftware.htmlunit" );
        Level rootLevel = Logger.getRootLogger().getLevel();

        if ( traceHeaders )
            {
            httpClientLogger.setLevel(Level.DEBUG);
            htmlUnitLogger.setLevel( Level.DEBUG );
            Logger.getLogger( "org.apache.http.headers" ).setLevel(Level.DEBUG);
            }
        else
            {
            if ( !TRACEBODIES )
                {
                httpClientLogger.setLevel(rootLevel);
                htmlUnitLogger.setLevel( rootLevel );
                }
            Logger.getLogger( "org.apache.http.headers" ).setLevel(rootLevel);
            }
        }

    /**
     * Works like setTraceHTTPHeaders but uses the wire logger, and keeps the shared loggers at
     * DEBUG while header tracing is on.
     */
    public static void setTraceHTTPBodies( boolean traceBodies )
        {
        LOG.debug("setting trace HTTP bodies to " + traceBodies);

        TRACEBODIES = traceBodies;
        Logger httpClientLogger = Logger.getLogger( "org.apache.http" );
        Logger htmlUnitLogger = Logger.getLogger( "com.gargoylesoftware.htmlunit" );
        Level rootLevel = Logger.getRootLogger().getLevel();

        if ( traceBodies )
            {
            httpClientLogger.setLevel(Level.DEBUG);
            htmlUnitLogger.setLevel( Level.DEBUG );
            Logger.getLogger( "org.apache.http.wire" ).setLevel(Level.DEBUG);
            }
        else
            {
            if ( !TRACEHEADERS )
                {
                httpClientLogger.setLevel(rootLevel);
                htmlUnitLogger.setLevel( rootLevel );
                }
            Logger.getLogger( "org.apache.http.wire" ).setLevel(rootLevel);
            }
        }
    }

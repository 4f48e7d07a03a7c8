// Stand-in for Vignette's com.vignette.logging.context.ContextLogger (not the product): a java.util.logging logger per class.
package com.vignette.logging.context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextLogger {
    private final Logger log;

    private ContextLogger(Logger log) {
        this.log = log;
    }

    public static ContextLogger getLogger(Class c) {
        return new ContextLogger(Logger.getLogger(c.getName()));
    }

    /** the handlers that receive this logger's records (its own and its parents') */
    public Enumeration getAllAppenders() {
        List<Handler> all = new ArrayList<Handler>();
        for (Logger l = log; l != null; l = l.getUseParentHandlers() ? l.getParent() : null) {
            all.addAll(Arrays.asList(l.getHandlers()));
        }
        return Collections.enumeration(all);
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warning(message);
    }

    public void warn(Throwable t) {
        log.log(Level.WARNING, String.valueOf(t), t);
    }

    public void warn(String message, Throwable t) {
        log.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        log.severe(message);
    }

    public void error(Throwable t) {
        log.log(Level.SEVERE, String.valueOf(t), t);
    }

    public void error(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}

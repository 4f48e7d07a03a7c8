/*
 * Base for background work that runs as a daemon thread, so it does not keep the JVM alive.
 * Subclasses do the work in run and return it through getResult. Other threads can poll progress
 * and status through the synchronized accessors while the work runs.
 */
package com.lannobex.portalspy.adapter.server.shared;

public abstract class LongRunningRequest extends Thread {

    /**
     * Stays -1 until a subclass sets a value.
     */
    private int percentComplete = -1;
    private String statusMessage = "Portal Spy Adapter request in-progress";
    
    public LongRunningRequest() {
        setDaemon(true);
    }

    public synchronized void setPercentComplete(int percent) {
        percentComplete = percent;
    }

    public synchronized int getPercentComplete() {
        return percentComplete;
    }

    public synchronized void setStatusMessage(String message) {
        statusMessage = message;
    }
    
    public synchronized String getStatusMessage() {
        return statusMessage;
    }

    public abstract void run();
    public abstract Object getResult();
}

package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

/** 
 * <p>Exception used to inform the caller that a request will take a long time
 * to deliver its result; it carries the running request.</p>
 *
 */
public class LongRunningRequestException extends Exception {

    private LongRunningRequest lrr = null;
    
    
    /**
     * This carries the running request so the caller can poll its progress and later fetch its
     * result.
     */
    public LongRunningRequestException(LongRunningRequest lrr) {
        this.lrr = lrr;
    }

    public LongRunningRequest getLongRunningRequest() {
        return lrr;
    }
}

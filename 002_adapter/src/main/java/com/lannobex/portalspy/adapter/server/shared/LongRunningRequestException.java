/*
 * Checked exception that carries a LongRunningRequest, so the code that catches it can reach that
 * request's progress, status and result.
 */
package com.lannobex.portalspy.adapter.server.shared;

public class LongRunningRequestException extends Exception {

    private LongRunningRequest lrr;

    public LongRunningRequestException(LongRunningRequest lrr) {
        this.lrr = lrr;
    }

    public LongRunningRequest getLongRunningRequest() {
        return lrr;
    }
}

package com.lannobex.portalspy.ui;

/**
 * Receives progress split into phases. Values given to update are relative to the current phase's
 * maximum, and beginNextPhase moves on to the next phase.
 */
public interface ProgressReceiver {
    void setTotalPhases(int totalPhases);

    /**
     * Sets the maximum value for the current phase.  For example,
     * if the current thread is going to perform a loop and
     * call {@link ProgressReceiver#update(int)} as it progresses
     * through the loop, then the caller of this thread should
     * set the maximum value, e.g. the loop size.
     * 
     * @param maxValueForPhase the maximum value an update may be called with
     * for the current phase
     */
    void setMaxValueForPhase(int maxValueForPhase);

    void beginNextPhase();

    /**
     * The value is expected to lie between 0 and the current phase's maximum.
     */
    void update(int value);

    /**
     * Prompts the progress bar to complete the current progress.
     */
    void completeAllProgress();
}

package com.lannobex.portalspy.ui;

import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Useful subclass of {@link SwingWorker} that serves
 * {@link ProgressReceiver} functionality using a {@link JProgressBar}.
 * Handles animation automatically.  Callers of this class should
 * implement {@link #doInBackground()}, performing any logic on the
 * background thread.</p>
 * 
 * <p>A progress bar may be broken into phases.  If there are multiple phases,
 * {@link #setTotalPhases(int)} should be called.  After starting the work
 * for a phase, call {@link #setMaxValueForPhase(int)} with the max value
 * for the phase if the phase's maximum value is different from 100.
 * When starting a new phase, after having Workers have called
 * {@link #update(int)} at finer granularity, call
 * {@link #beginNextPhase()}.  Finally, upon completion of the task,
 * the code calling this {@link SwingWorker} should call
 * {@link #completeAllProgress()}.</p>
 * 
 */
public abstract class ProgressBarSwingWorker<T> extends SwingWorker<T, Integer> implements ProgressReceiver {
    private static final Log LOG = LogFactory.getLog(ProgressBarSwingWorker.class);

    private JProgressBar bar;
    
    private int totalPhases = 1;
    
    private int barMax;
    private int maxForCurrentPhase;
    private int currentPhase;
    
    public ProgressBarSwingWorker(JProgressBar progressBar) {
        this(progressBar, 1);
    }
    
    public ProgressBarSwingWorker(JProgressBar progressBar, int totalPhases) {
        bar = progressBar;
        this.totalPhases = totalPhases;
        // The maximum is read once. Later changes to the bar's maximum are not seen by
        // calculateProgress.
        barMax = progressBar.getMaximum();
        currentPhase = 1;
        maxForCurrentPhase = 100;
        
        // make sure this is done on the AWT Event Dispatcher thread
        SwingUtilities.invokeLater(() -> {
			bar.setValue(0);
			bar.setString(null);
			bar.setVisible(true);
		});
    }
    
    /**
     * @see ProgressReceiver#setTotalPhases(int)
     */
    @Override
    public void setTotalPhases(int totalPhases) {
        this.totalPhases = totalPhases;
    }
    
    /**
     * @see ProgressReceiver#setMaxValueForPhase(int)
     */
    public void setMaxValueForPhase(int maxValueForPhase) {
        maxForCurrentPhase = maxValueForPhase;
    }

    /**
     * @see ProgressReceiver#beginNextPhase()
     */
    @Override
    public void beginNextPhase() {
        // Resets the phase maximum to 100, so setMaxValueForPhase must be called after this, not
        // before.
        currentPhase++;
        maxForCurrentPhase = 100;
        updateProgressBar(0);
    }

    /**
     * Update the progress bar with the given value, which is assumed to be
     * relative to the maximum value of the current phase (100 by default).
     * If the value of the bar would increase relative to the bar's max
     * by more than 4%, then the change is animated.  Small changes are not
     * animated and therefore less likely to tie up the UI.
     * 
     * @see ProgressReceiver#update(int)
     */
    @Override
    public void update(int value) {
        updateProgressBar(value);
    }
    
    /**
     * @see ProgressReceiver#completeAllProgress()
     */
    public void completeAllProgress() {
        // Runs on the calling thread, normally the worker. The sleep below blocks it for about 300
        // ms after the animation.
        animateProgressBar(barMax);

        // wait a bit before exiting to let the user see the finished bar
        try {
            Thread.sleep(300);
        } catch (InterruptedException e ) {
            LOG.warn(e);
        }
    }
    
    /**
     * Example: barMax 100, 2 phases, so each phase spans 50. In phase 2, value 30 of max 60 gives
     * 50*30/60 + 50 = 75. Integer division can leave a gap: with 3 phases each spans 33, so the
     * last phase tops out at 99 until completeAllProgress.
     */
    private int calculateProgress(int valueForCurrentPhase) {
        final int phaseSize = barMax / totalPhases;
        return Math.min(barMax,
                        (phaseSize * valueForCurrentPhase) / maxForCurrentPhase +
                        phaseSize * (currentPhase - 1));
    }

    private void updateProgressBar(int valueForCurrentPhase) {
        final int newProgress = calculateProgress(valueForCurrentPhase);
        // With max 100, going from 10 to 20 is a 10% step, so it is animated. A step of 4% or
        // less, or any decrease, is published directly.
        if ( (newProgress - bar.getValue()) * 100 / bar.getMaximum() > 4) {
            animateProgressBar(newProgress);
        } else {
            publish(new Integer[]{newProgress});
        }
    }

    /**
     * Publishes every intermediate value, sleeping 10 ms each time, so a 100-step climb blocks for
     * about a second. Does nothing when the target is not above the current value.
     */
    private void animateProgressBar(int newProgress) {
        final int startValue = bar.getValue();
        for (int i = startValue; i < newProgress; ++i) {
            publish(new Integer[]{i});
            try { Thread.sleep(10); } catch ( InterruptedException ie) { LOG.error(ie); } 
        }        
    }
    
    @Override
    final protected void process(List<Integer> list) {
        // simply set bar to the last updated value
        for (Integer newValue : list) {
            // Runs on the event dispatch thread. Batched values are applied in order, and the last
            // one stays shown.
            bar.setValue(newValue);
        }
    }

    @Override
    protected void done() {
    	// Runs on the event dispatch thread once doInBackground has finished.
    	bar.setVisible(false);
    	bar.setValue(0);
    }
}

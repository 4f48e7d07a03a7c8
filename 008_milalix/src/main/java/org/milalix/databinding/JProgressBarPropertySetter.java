/*
 * Drives a JProgressBar from bound data through two entry points. The plain setProperty only
 * updates the current value and ignores anything that is not a Number. The request-based
 * setProperty first gives the default processing a chance, then handles text, minimum, maximum and
 * value requests itself, returning true only when one of them applies.
 */
package org.milalix.databinding;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import org.milalix.framework.SwiXRequest;

/**
 * Observe the DTO object and update JProgressBar
 * 
 */
public class JProgressBarPropertySetter extends AbstractPropertySetter {

    /**
     * Update the progress value
     */
    public void setProperty( JComponent component, Object data ) {
        if( isCompatible( component ) && data instanceof Number ) {
            JProgressBar progress = (JProgressBar) component;
            // Fractions are truncated, for example 42.9 becomes 42.
            int value = ( (Number) data ).intValue();
            progress.setValue( value );
        }
    }

    public boolean setProperty( JComponent component, SwiXRequest request, Object data ) {
        boolean result = false;
        if( isCompatible( component ) ) {
            // Requests are compared by identity below, so only the SwiXRequest constants
            // themselves match.
            result = super.setProperty( component, request, data ); // default processing
            if( !result ) {
                JProgressBar progress = (JProgressBar) component;
                if( SwiXRequest.INFO_TEXT == request ) {
                    // INFO_TEXT requires String data; anything else throws ClassCastException.
                    progress.setString( (String)data );
                    progress.setStringPainted(true);
                    result = true;
                } else if( SwiXRequest.PROGRESS_MIN == request ) {
                    progress.setMinimum( ((Number)data).intValue() );
                    result = true;
                } else if( SwiXRequest.PROGRESS_MAX == request ) {
                    int value = ( (Number) data ).intValue();
                    // A maximum of -1 switches the bar to indeterminate mode, for example a task
                    // whose length is unknown; any other value turns that mode off again.
                    progress.setIndeterminate( value == -1 );
                    progress.setMaximum( value );
                    System.out.println( "**** " + progress.isIndeterminate() + " *****" + value );
                    result = true;
                } else if( SwiXRequest.PROGRESS_VALUE == request ) {
                    // Value requests reuse the plain setter, so non-Number data is silently
                    // ignored even though true is returned.
                    setProperty( component, data );
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean isCompatible( JComponent jc ) {
        return ( jc instanceof JProgressBar );
    }

}

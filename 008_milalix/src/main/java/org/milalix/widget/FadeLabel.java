package org.milalix.widget;

import java.awt.Color;

import javax.swing.JLabel;

import org.milalix.framework.MessageFadeTimer;

/**
 * A Label that automatically
 * makes information Text fade out after a time interval
 * to alert the user that something has happended.
 */
public class FadeLabel extends JLabel {
    private int delay = 3000;
    private MessageFadeTimer messageFader = null;
    /**
     * Field initializers run after the JLabel constructor, so this is null during any setText call
     * made there, and that call skips the fade.
     */
    private Color initialForeground = getForeground();


    /**
     * Sets the text and starts the timer that fades it out.
     * @param messageText the text of the message to set and do the fading magic for.
     */
    public void setText(String messageText) {
        super.setText(messageText);
        if(initialForeground != null) {
            // Cancelling the running timer keeps two fades from working on the same label at once.
            if (messageFader != null)
                messageFader.cancel();
            // Reset the color so we don't see it
            // fading from previous stale message. 
            setForeground(initialForeground);

            // Start fading.
            messageFader = new MessageFadeTimer(this, delay);
            messageFader.start();
        }
    }

    public Color getInitialForeground() {
        return initialForeground;
    }

    public void setInitialForeground(Color initialForeground) {
        this.initialForeground = initialForeground;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        // Zero or negative delays are ignored, and the previous value stays (3000 ms by default).
        if(delay > 0)
            this.delay = delay;
    }
}

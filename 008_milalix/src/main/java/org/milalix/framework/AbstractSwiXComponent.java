package org.milalix.framework;

import javax.swing.JComponent;

/**
 * Base of the invisible child tags (models, events) that serve the widget
 * they are nested in.
 */
public abstract class AbstractSwiXComponent extends JComponent implements SwiXComponent {

    private AbstractFrame parentFrame;

    public AbstractSwiXComponent() {
        setVisible(false);
    }

    public AbstractFrame getParentFrame() {
        return parentFrame;
    }

    public void setParentFrame(AbstractFrame parentFrame) {
        this.parentFrame = parentFrame;
    }
}

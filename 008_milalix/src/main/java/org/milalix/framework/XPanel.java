package org.milalix.framework;

import javax.swing.JPanel;

/**
 * A panel that knows its frame.
 */
public abstract class XPanel extends JPanel implements SwiXComponent {
}

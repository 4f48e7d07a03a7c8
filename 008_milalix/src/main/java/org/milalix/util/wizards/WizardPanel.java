package org.milalix.util.wizards;

import java.util.ArrayList;

import javax.swing.JTabbedPane;

import org.milalix.framework.AbstractFrame;
import org.milalix.framework.NavigableComponent;
import org.milalix.framework.XPanel;

/**
 * Wizard whose steps are the tabs of a JTabbedPane. Every selection change goes through the
 * TabChangeListener attached in setTabbedPane.
 */
public class WizardPanel extends XPanel implements NavigableComponent {
    private JTabbedPane tabbedPane;
    private String onChange;
    private AbstractFrame parentFrame;
    private ArrayList tabIdMaps;

    /**
     * Brings up panels relative to this tabbedPane
     * <br>Preconditions: None
     * <br>Postconditions: a panel is brought into view, relative to the current one.
     *
     * @param next  advance by how many panels?
     */

    protected void viewPanel(int next) {
        // No bounds check here, and JTabbedPane rejects an index outside 0..tabCount-1. nextPanel
        // and prevPanel guard the two ends.
        tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() + next);
    }

    /**
     * Brings up the next (increment by 1) panel for this tabbedPane
     * <br>Preconditions: None
     * <br>Postconditions: a panel is brought into view, relative to the current one.
     */

    public void nextPanel() {
        if(tabbedPane.getSelectedIndex() == tabbedPane.getTabCount() - 1) return; //end of panel 
        viewPanel(1);
    }

    /**
     * Brings up the previous (decrement by 1) panel in this tabbedPane
     * <br>Preconditions: None
     * <br>Postconditions: a panel is brought into view, relative to the current one.
     */

    public void prevPanel() {
        if(tabbedPane.getSelectedIndex() == 0) return; //end of panel
        viewPanel(-1);
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public void setTabbedPane(JTabbedPane tabbedPane) {
        this.tabbedPane = tabbedPane;
        // Each call attaches a new listener, and each listener keeps its own lastTab starting at
        // 0.
        this.tabbedPane.addChangeListener(new TabChangeListener(this));
    }

    public String getOnChange() {
        return onChange;
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    public AbstractFrame getParentFrame() {
        return parentFrame;
    }

    public void setParentFrame(AbstractFrame parentFrame) {
        this.parentFrame = parentFrame;
    }

    public ArrayList getTabIdMaps() {
        return tabIdMaps;
    }

    /**
     * One HashMap per tab index. The keys of a tab's map are refreshed when moving forward onto
     * that tab.
     */
    public void setTabIdMaps(ArrayList tabIdMaps) {
        this.tabIdMaps = tabIdMaps;
    }
}

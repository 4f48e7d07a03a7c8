// Stand-in for Synthetica Addons' de.javasoft.swing.JYTabbedPane (not the product): a plain Swing JTabbedPane
// whose tabs carry a close button (shown where the close button strategy says so) and, with setShowPlusButton,
// a "+" button on the last tab. The buttons fire the "closeTab" / "addTab" actions of the pane's action map;
// without a "closeTab" action the close button removes its tab.
package de.javasoft.swing;

import de.javasoft.swing.plaf.jytabbedpane.Tab;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class JYTabbedPane extends JTabbedPane {

    /** Decides per tab whether its close button is shown. */
    public interface CloseButtonStrategy {
        boolean isCloseButtonVisible(JYTabbedPane tabbedPane, Tab tab);
    }

    private CloseButtonStrategy closeButtonStrategy;
    private boolean showPlusButton;

    public JYTabbedPane() {
        super();
    }

    public void setCloseButtonStrategy(CloseButtonStrategy closeButtonStrategy) {
        this.closeButtonStrategy = closeButtonStrategy;
        updateTabs();
    }

    public void setShowPlusButton(boolean showPlusButton) {
        this.showPlusButton = showPlusButton;
        updateTabs();
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        setTabComponentAt(component != null ? indexOfComponent(component) : index, new Tab(this));
        updateTabs();
    }

    @Override
    public void removeTabAt(int index) {
        super.removeTabAt(index);
        updateTabs();
    }

    @Override
    public void setTitleAt(int index, String title) {
        super.setTitleAt(index, title);
        updateTabs();
    }

    @Override
    public void setIconAt(int index, Icon icon) {
        super.setIconAt(index, icon);
        updateTabs();
    }

    /** Brings title, icon and buttons of every tab up to date (tab count and order decide the buttons). */
    protected void updateTabs() {
        for (int i = 0; i < getTabCount(); i++) {
            if (getTabComponentAt(i) instanceof Tab) {
                Tab tab = (Tab) getTabComponentAt(i);
                tab.update(getTitleAt(i), getIconAt(i),
                        closeButtonStrategy != null && closeButtonStrategy.isCloseButtonVisible(this, tab),
                        showPlusButton && i == getTabCount() - 1);
            }
        }
    }
}

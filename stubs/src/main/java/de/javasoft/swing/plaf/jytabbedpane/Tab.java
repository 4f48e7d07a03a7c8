// Stand-in for Synthetica Addons' de.javasoft.swing.plaf.jytabbedpane.Tab (not the product): the component
// drawn in each tab of a JYTabbedPane (title label, close button, "+" button).
package de.javasoft.swing.plaf.jytabbedpane;

import de.javasoft.swing.JYTabbedPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Tab extends JPanel {

    private final JYTabbedPane tabbedPane;
    private final JLabel label = new JLabel();
    private final JButton closeButton = createButton("\u00d7", "closeTab");
    private final JButton plusButton = createButton("+", "addTab");

    public Tab(JYTabbedPane tabbedPane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.tabbedPane = tabbedPane;
        setOpaque(false);
        add(label);
        add(closeButton);
        add(plusButton);
    }

    /** @return the index of this tab in its pane, -1 if it is no longer there */
    public int getTabIndex() {
        return tabbedPane.indexOfTabComponent(this);
    }

    public void update(String title, Icon icon, boolean closeButtonVisible, boolean plusButtonVisible) {
        label.setText(title);
        label.setIcon(icon);
        closeButton.setVisible(closeButtonVisible);
        plusButton.setVisible(plusButtonVisible);
    }

    private JButton createButton(String text, String actionKey) {
        JButton button = new JButton(text);
        button.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setVisible(false);
        button.addActionListener(e -> {
            Action action = tabbedPane.getActionMap().get(actionKey);
            if (action != null) {
                action.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, actionKey));
            } else if ("closeTab".equals(actionKey) && getTabIndex() >= 0) {
                tabbedPane.removeTabAt(getTabIndex());
            }
        });
        return button;
    }
}

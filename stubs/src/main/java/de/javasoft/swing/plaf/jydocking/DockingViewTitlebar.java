// Stand-in for Synthetica Addons' de.javasoft.swing.plaf.jydocking.DockingViewTitlebar (not the product):
// a plain Swing title bar; component 0 is the title label, other components (a toolbar) go to its right.
package de.javasoft.swing.plaf.jydocking;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DockingViewTitlebar extends JPanel {

    private final JLabel titleLabel;

    public DockingViewTitlebar(String title, Icon icon) {
        super(new BorderLayout());
        titleLabel = new JLabel(title, icon, JLabel.LEADING);
        add(titleLabel, BorderLayout.CENTER);
    }

    public String getTitleText() {
        return titleLabel.getText();
    }

    public void setTitleText(String title) {
        titleLabel.setText(title);
    }

    public Icon getTitleIcon() {
        return titleLabel.getIcon();
    }

    public void setTitleIcon(Icon icon) {
        titleLabel.setIcon(icon);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints == null && titleLabel != null ? BorderLayout.EAST : constraints, index);
    }
}

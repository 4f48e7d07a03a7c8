// Stand-in for Synthetica Addons' de.javasoft.swing.JYTaskPane (not the product): a plain Swing panel with a
// title button that collapses/expands its content pane. Components added to the task pane go to the content
// pane; its background follows the "TaskPaneGroup.background" UI default on updateUI().
package de.javasoft.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class JYTaskPane extends JPanel {

    private final JButton titleButton = new JButton();
    private final JPanel contentPane = new JPanel(new GridLayout(0, 1));

    public JYTaskPane() {
        this(null);
    }

    public JYTaskPane(String title) {
        super(new BorderLayout());
        titleButton.setHorizontalAlignment(SwingConstants.LEFT);
        titleButton.setFocusable(false);
        titleButton.addActionListener(e -> {
            contentPane.setVisible(!contentPane.isVisible());
            revalidate();
        });
        contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        super.addImpl(titleButton, BorderLayout.NORTH, -1);
        super.addImpl(contentPane, BorderLayout.CENTER, -1);
        setTitle(title);
        updateUI();
    }

    public String getTitle() {
        return titleButton.getText();
    }

    public void setTitle(String title) {
        titleButton.setText(title);
    }

    public Container getContentPane() {
        return contentPane;
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        contentPane.add(comp, constraints, index);
    }

    @Override
    public void remove(Component comp) {
        if (comp.getParent() == contentPane) {
            contentPane.remove(comp);
        } else {
            super.remove(comp);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        Color background = UIManager.getColor("TaskPaneGroup.background");
        if (contentPane != null && background != null) {
            contentPane.setBackground(background);
        }
    }
}

package org.milalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.milalix.framework.IndependentFrame;
import org.milalix.model.Context;
import org.milalix.model.ContextBinder;
import org.milalix.model.GenericContext;
import org.milalix.samples.baseApp.model.Customer;
import org.milalix.samples.baseApp.model.Customers;

public class MilaLixTest {

    private IndependentFrame frame;
    private Context ctx;

    @Before
    public void launch() throws Exception {
        Context seed = new GenericContext();
        seed.setData("customer", new Customer("Ann", new String[0], "Main Street"));
        seed.setData("names", Arrays.asList("a", "b", "c"));
        seed.setData("customers", new Customers().getCustomers());
        ContextBinder.getInstance().setContext("test", seed);
        SwingUtilities.invokeAndWait(() -> MilaLix.launch("org/milalix/test/init.xml"));
        frame = MilaLix.getFrame("test");
        ctx = frame.getActualContext();
    }

    @After
    public void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.getFrame().dispose());
    }

    private Object widget(String id) {
        return ctx.getWidget(id);
    }

    @Test
    public void commandsRunScripts() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("test", ctx.getData("started"));
            ((JButton) widget("calc")).doClick();
            assertEquals(42, ctx.getData("twice"));
            assertEquals(10, frame.executeCommand(this, "twice(5)"));
            assertEquals(7, frame.executeCommand("touch"));
            assertEquals("yes", ctx.getData("touched"));
            assertEquals(-1, frame.executeCommand("noSuchFunction()"));
        });
    }

    @Test
    public void eventTagsFireCommands() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JLabel label = (JLabel) widget("clickMe");
            MouseEvent click = new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
            for (MouseListener l : label.getMouseListeners()) {
                l.mouseClicked(click);
            }
            assertEquals(click, ctx.getData("clicked"));
            JTextField keys = (JTextField) widget("keys");
            KeyEvent a = new KeyEvent(keys, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a');
            KeyEvent enter = new KeyEvent(keys, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener l : keys.getKeyListeners()) {
                l.keyPressed(a);
                l.keyPressed(enter);
            }
            assertEquals(enter, ctx.getData("clicked"));
        });
    }

    @Test
    public void settersShowContextData() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Ann", ((JTextField) widget("name")).getText());
            ctx.setData("customer", new Customer("Bob", new String[0], "High Street"));
            ctx.setData("names", Arrays.asList("x", "y"));
            frame.refreshView("win");
            assertEquals("Bob", ((JTextField) widget("name")).getText());
            JList list = (JList) widget("names");
            assertEquals(2, list.getModel().getSize());
            assertEquals("y", list.getModel().getElementAt(1));
            JTable table = (JTable) widget("customers");
            assertEquals(4, table.getRowCount());
            assertEquals("Black Street, 55 New York", table.getValueAt(1, 1));
        });
    }

    @Test
    public void wizardStepVetoedByMinusOne() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = (JTabbedPane) widget("wizTabs");
            tabs.setSelectedIndex(1);
            assertEquals(0, tabs.getSelectedIndex());
            ((JCheckBox) widget("allowNext")).setSelected(true);
            tabs.setSelectedIndex(1);
            assertEquals(1, tabs.getSelectedIndex());
        });
    }

    @Test
    public void threadActionRunsOffEdtWithProgressAndStop() throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JButton) widget("start")).doClick());
        JProgressBar bar = (JProgressBar) widget("bar");
        for (int i = 0; i < 500 && bar.getValue() != 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, bar.getValue());
        assertEquals(Boolean.FALSE, ctx.getData("workOnEdt"));
        assertTrue(ctx.getThreadCommand() != null);
        SwingUtilities.invokeAndWait(() -> frame.stopCommand());
        for (int i = 0; i < 500 && ctx.getThreadCommand() != null; i++) {
            Thread.sleep(10);
        }
        assertEquals(null, ctx.getThreadCommand());
    }
}

package org.milalix.commands;

import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.milalix.framework.AbstractFrame;

/**
 * Abstraction for all possible actions.<br/>
 * <br/>
 * Holds the command and its presentation (text, mnemonic,
 * accelerator, icon, enabled state) and applies them to every
 * component it is bound to.
 */
public class GenericAction extends JComponent {
    /**
     * command string - used to determine which command to be
     * executed.
     */
    private String command;
    /**
     * host for the command, presented as text in menus and buttons
     */
    private String text;

    /**
     * host for the command, presented as key for menu&button
     * {@link javax.swing.AbstractButton}
     */
    private int mnemonic;

    /**
     * host for the command, presented as accelerator of menu items
     */
    private KeyStroke accelerator;

    /**
     * command & event can be disabled and enabled. This attribute
     * is stored here because one command can be used with more
     * than one visual component.
     */
    private boolean enabled;

    /**
     * Icon for the command
     */
    private Icon icon = null;

    /**
     * Components this command is bound to
     */
    private java.util.List listeners = new ArrayList(); 

    /**
     * New actions start enabled, so components bound before any setEnabled call come up enabled.
     */
    public GenericAction() {
        enabled = true;
    }

    /**
     * Executes the command through the parent frame, unless this
     * action is disabled. The action's own command is used when set,
     * otherwise the given one.
     * 
     * @return result of the command execution by the frame, 0 when
     * the action is disabled
     * 
     */
    public int executeCommand(AbstractFrame parentFrame,
        String comm, Object arg) {
        // A disabled action never reaches the frame and always reports 0.
        if (!isEnabled()) {
            return 0;
        }
        String cmd = "";
        // A non-empty own command wins over the argument: command "save" with comm "open" runs
        // "save". A null or empty command falls back to comm, which may itself be null.
        if (getCommand() != null && getCommand().length() > 0) {
            cmd = getCommand();
        } else {
            cmd = comm;
        }
        return parentFrame.executeCommand(this, cmd, arg);
    }

    public void addComponent(JComponent comp) {
        // Each component is bound once. Binding pushes the current state onto it immediately, so
        // no separate sync call is needed.
        if( !listeners.contains(comp) ){
            listeners.add(comp);
            setComponent(comp);
        }
    }

    /**
     * Enabled state goes to every component; the rest only to buttons and menu items. Empty text,
     * zero mnemonic and null icon or accelerator are skipped rather than applied, so clearing one
     * leaves the old value on components already bound.
     */
    protected void setComponent(JComponent comp){
        comp.setEnabled(isEnabled());
        if( comp instanceof AbstractButton ){
            if( text != null &&
                text.length() > 0){
                ((AbstractButton)comp).setText(text);
            }
            if( mnemonic != 0 ){
                ((AbstractButton)comp).setMnemonic(mnemonic);
            }
            if( icon != null ){
                ((AbstractButton)comp).setIcon(icon);
            }
        }
        if( comp instanceof JMenuItem &&
            accelerator!=null ){
            ((JMenuItem)comp).setAccelerator(accelerator);
        }
    }

    /**
     * Unbinding stops further updates but keeps whatever state the component already has.
     */
    public void removeComponent(JComponent comp) {
        listeners.remove(comp);
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getMnemonic() {
        return mnemonic;
    }

    public void setMnemonic(int mn) {
        this.mnemonic = mn;
        propertiesChanged();
    }

    public KeyStroke getAccelerator() {
        return accelerator;
    }

    public void setAccelerator(KeyStroke accelerator) {
        this.accelerator = accelerator;
        propertiesChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        propertiesChanged();
    }

    /**
     * Reapplies the whole state to every bound component. Each presentation setter calls this, so
     * one change updates all menus and buttons sharing the action.
     */
    protected void propertiesChanged(){
        for( int i=0; i<listeners.size(); i++ ){
            JComponent comp = (JComponent)listeners.get(i);
            setComponent(comp);
        }
    }

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
        propertiesChanged();
	}

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}

package org.milalix.util.wizards;

import java.util.HashMap;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the wizard from jumping more than one tab forward at a time, and runs the panel's onChange
 * command on each tab change.
 */
public class TabChangeListener implements ChangeListener {

    private int lastTab = 0;
    private WizardPanel panel = null;

    public TabChangeListener(WizardPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(ChangeEvent changeEvent) {
        int tab = panel.getTabbedPane().getSelectedIndex();
        int step = tab-lastTab;
        if(step == 0) return;
        // A negative step passes this check, so moving back any number of tabs is allowed.
        // Reselecting lastTab fires this listener again, and that call sees step 0 and returns.
        if(step > 1){
            //we had an illegal jump
            panel.getTabbedPane().setSelectedIndex(lastTab);
            return;
        }
        
        // execute on change event handlers if any.
        if(panel.getOnChange() != null && panel.getOnChange().trim().length() > 0) {
            panel.getParentFrame().getActualContext().setData("_step",new Integer(step));
            int ret = panel.getParentFrame().executeCommand(this,panel.getOnChange());
            // executeCommand returning -1 keeps the old tab. Any other value is the tab to show;
            // lastTab is set first so the event fired by the reselection sees step 0.
            if(ret > -1) {
                if(ret != tab){
                    lastTab = ret;
                    tab  = ret;
                    panel.getTabbedPane().setSelectedIndex(tab);
                }
            } else { // -1
                // error
                panel.getTabbedPane().setSelectedIndex(lastTab); /* Stay where you are! */
                return;
            }

        }
        
        // load components to the next tab if tabs are moving up, but not if they're moving down.
        if(step > 0) {
            HashMap map = (HashMap) panel.getTabIdMaps().get(tab);
            Set set = map.keySet();
            panel.getParentFrame().getXmlEngine().refreshView(set);
        }

        // Updated only at the end, so every early return leaves lastTab on the tab still shown.
        lastTab = tab;

    }
}

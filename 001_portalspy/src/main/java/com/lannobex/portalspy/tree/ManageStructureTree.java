package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.milalix.Navigation;

/**
 * Implementation of code structure tree, handling events only in manage mode
 */
public class ManageStructureTree extends BaseStructureTree {

    @Override
    public void handleEvent(BusEvent event) {
        if (Navigation.getCurrentMode() == Constants.Mode.MANAGE) {
            // Restrict event to mode
            super.handleEvent(event);
        }
    }

}

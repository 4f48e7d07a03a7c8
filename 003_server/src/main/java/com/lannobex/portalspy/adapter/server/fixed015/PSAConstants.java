/*
 * Shared admin console IDs for the adapter's component, display and action, plus an older
 * component ID.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

public interface PSAConstants {
    public static final String OLD_COMPONENT_ID = "c_portalspy";
    public static final String COMPONENT_ID = "c_portalspyadapter";
    public static final String DISPLAY_ID = "d_portalspy";
    public static final String ACTION_ID = "a_portalspyadapter";
}

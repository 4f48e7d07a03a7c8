/*
 * Holds per-request state for the adapter's admin page: the form action URL and the localized
 * button labels.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.AdminResponse;
import com.vignette.portal.website.admin.external.control.AdminURL;
import com.vignette.portal.website.admin.external.display.DisplayException;
import com.vignette.portal.website.admin.external.display.DisplayState;
import com.vignette.portal.website.admin.external.utils.I18nHelper;

public class PSADisplayState extends DisplayState {
	private static final LogWrapper LOG = new LogWrapper(PSADisplayState.class);


    /**
     * Null until update runs, so update must be called before getFormActionURL if the form is to
     * get a target.
     */
    private AdminURL formActionURL;

    public void update(AdminRequest request, AdminResponse response)
            throws DisplayException {
        LOG.debug("PSADisplayState.update invoked");

        // Points the form at action a_portalspyadapter of component c_portalspyadapter, the values
        // of PSAConstants.ACTION_ID and COMPONENT_ID.
        formActionURL = response.createActionAdminURL("c_portalspyadapter", "a_portalspyadapter", null);
    }

    public AdminURL getFormActionURL() {
        LOG.debug("PSADisplayState.getFormActionURL invoked");
        return formActionURL;
    }

    public Formattable getDeleteButtonText() {
	LOG.debug("PSADisplayState.getDeleteButtonText invoked");
        // Both labels are read from the c_portalspyadapter component resources, with the English
        // texts passed as the default values.
        return I18nHelper.getComponentFormattable("c_portalspyadapter", "d_portalspy.delete_button_text",
                                                  "Delete Adapter", null);
    }

    public Formattable getLaunchButtonText() {
	LOG.debug("PSADisplayState.getLaunchButtonText invoked");
        return I18nHelper.getComponentFormattable("c_portalspyadapter", "d_portalspy.launch_button_text",
                                                  "Launch Portal Spy", null);
    }
}

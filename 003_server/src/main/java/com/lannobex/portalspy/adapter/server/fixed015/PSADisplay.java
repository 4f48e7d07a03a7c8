/*
 * Renders the adapter's admin page by including d_portalspy.jsp and supplies the page title from
 * the component's resources.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.DisplayResponse;
import com.vignette.portal.website.admin.external.display.Display;
import com.vignette.portal.website.admin.external.display.DisplayException;
import com.vignette.portal.website.admin.external.utils.I18nHelper;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The Display is responsible for rendering the adapter's admin page.
 */
public class PSADisplay extends Display {
    public void render(AdminRequest request, DisplayResponse response)
            throws DisplayException, ServletException, IOException {
        response.include("d_portalspy.jsp");
    }

    public Formattable getPageTitle(AdminRequest request) {
        // Looks up key d_portalspy.title under component c_portalspyadapter, the value of
        // PSAConstants.COMPONENT_ID, with Portal Spy Adapter passed as the default text.
        return I18nHelper.getComponentFormattable("c_portalspyadapter",
                "d_portalspy.title", "Portal Spy Adapter", null);
    }
}

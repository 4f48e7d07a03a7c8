// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.trail.TrailBreadcrumb (not the product): one step of the console's breadcrumb trail.
package com.vignette.portal.website.admin.external.trail;

public interface TrailBreadcrumb {
}

// Stand-in for WebLogic's weblogic.servlet.internal.WebAppServletContext (not the product): a host's ServletContext with its application data.
package weblogic.servlet.internal;

import javax.servlet.ServletContext;

import weblogic.application.ApplicationContextInternal;

public abstract class WebAppServletContext implements ServletContext {
    private final String applicationId;
    private final ApplicationContextInternal applicationContext;
    private final WebAppModule webAppModule;

    protected WebAppServletContext(String applicationId, ApplicationContextInternal applicationContext, WebAppModule webAppModule) {
        this.applicationId = applicationId;
        this.applicationContext = applicationContext;
        this.webAppModule = webAppModule;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public ApplicationContextInternal getApplicationContext() {
        return applicationContext;
    }

    public WebAppModule getWebAppModule() {
        return webAppModule;
    }
}

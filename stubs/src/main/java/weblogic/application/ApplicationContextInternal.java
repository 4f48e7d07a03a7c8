// Stand-in for WebLogic's weblogic.application.ApplicationContextInternal (not the product): only the members the adapters call.
package weblogic.application;

import weblogic.management.configuration.AppDeploymentMBean;

public interface ApplicationContextInternal {
    AppDeploymentMBean getAppDeploymentMBean();

    boolean isEar();
}

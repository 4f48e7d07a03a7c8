// Stand-in for WebLogic's weblogic.management.configuration.AppDeploymentMBean (not the product): only the members the adapters call.
package weblogic.management.configuration;

public interface AppDeploymentMBean {
    String getSourcePath();
}

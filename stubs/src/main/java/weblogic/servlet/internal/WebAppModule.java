// Stand-in for WebLogic's web module (the type WebAppServletContext.getWebAppModule() returns; not the product).
package weblogic.servlet.internal;

public class WebAppModule {
    private final String id;
    private final String warPath;

    public WebAppModule(String id, String warPath) {
        this.id = id;
        this.warPath = warPath;
    }

    public String getId() {
        return id;
    }

    public String getWarPath() {
        return warPath;
    }
}

// Stand-in for the WebLogic Server Administration Console (not the product): its login page and, in their plainest HTML,
// the deployment pages the client clicks through to install its deployer (WEMMgmtConnection.uploadDeployer): the change
// center's Lock & Edit / Activate Changes button ("save"), the Deployments link, the deployments table (form
// "genericTableForm": Install button, checkboxes, switchPortlet), the install assistant (upload link, upload form, Next
// buttons, targets, name, Finish) and the start assistant (Yes). An installed war is prepared on activation and deployed
// as webapp /<name> on start.
package com.lannobex.portalspy.stubs.wem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

public class WebLogicConsole extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String PORTAL = "/console/console.portal?_pageLabel=";
    private static final String INSTALL = "AppApplicationInstallPortlet";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"(?:.*[/\\\\])?([^\"/\\\\]+)\"");

    private final WebLogicWEMHost host;
    private final String user;
    private final String password;
    private final File uploadDir;
    /** installed and activated, not started yet: application name, archive */
    private final Map<String, File> prepared = new LinkedHashMap<String, File>();

    WebLogicConsole(WebLogicWEMHost host, String user, String password, File uploadDir) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.uploadDir = uploadDir;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpSession session = req.getSession();
        if (req.getRequestURI().endsWith("/j_security_check") && user.equals(req.getParameter("j_username"))
                && password.equals(req.getParameter("j_password"))) {
            session.setAttribute("user", user);
            resp.sendRedirect(PORTAL + "HomePage");
            return;
        }
        String page = req.getParameter("_pageLabel");
        String body;
        if (session.getAttribute("user") == null) {
            body = "<form name=\"loginData\" method=\"post\" action=\"/console/j_security_check\">"
                    + "<input type=\"text\" name=\"j_username\"/><input type=\"password\" name=\"j_password\"/>"
                    + "<input type=\"submit\" value=\"Login\"/></form>";
        } else if (page == null || "HomePage".equals(page) || "lock".equals(page)) {
            if ("lock".equals(page)) {
                session.setAttribute("locked", Boolean.TRUE);
            }
            body = "<a href=\"" + PORTAL + "AppDeploymentsControlPage\">Deployments</a>";
        } else if ("activate".equals(page)) {
            Object[] pending = (Object[]) session.getAttribute("pending");
            if (pending != null) {
                prepared.put((String) pending[0], (File) pending[1]);
            }
            session.removeAttribute("pending");
            session.removeAttribute("locked");
            body = deployments();
        } else if ("AppDeploymentsControlPage".equals(page) && req.getParameter("Install") != null && session.getAttribute("locked") != null) {
            body = "<p>Locate deployment to install and prepare for deployment</p><a href=\"" + PORTAL + "AppApplicationInstallPage&amp;step=upload\">"
                    + "upload your file(s)</a>";
        } else if ("AppApplicationInstallPage".equals(page)) {
            body = install(req, session);
        } else if ("AppControlStartPage".equals(page)) {
            String[] chosen = req.getParameterValues("AppDeploymentsControlPortletchosenContents");
            if (req.getParameter("Yes") == null) {
                body = "<form name=\"genericTableForm\" method=\"post\" action=\"" + PORTAL + "AppControlStartPage\">"
                        + "<p>You have selected the following deployments to be started. Click 'Yes' to continue, or 'No' to cancel.</p>";
                for (int i = 0; chosen != null && i < chosen.length; i++) {
                    body += "<input type=\"hidden\" name=\"AppDeploymentsControlPortletchosenContents\" value=\"" + chosen[i] + "\"/>" + chosen[i];
                }
                body += "<button type=\"submit\" name=\"Yes\">Yes</button></form>";
            } else {
                for (int i = 0; chosen != null && i < chosen.length; i++) {
                    File war = prepared.remove(chosen[i]);
                    if (war != null) {
                        try {
                            host.start(chosen[i], war);
                        } catch (Exception e) {
                            throw new ServletException(e);
                        }
                    }
                }
                body = deployments();
            }
        } else {
            body = deployments();
        }
        // the change center: Lock & Edit, or Activate Changes while locked
        String changeCenter = session.getAttribute("user") == null ? "" : "<form name=\"changeCenter\" method=\"post\" action=\"" + PORTAL
                + (session.getAttribute("locked") == null ? "lock\"><button type=\"submit\" name=\"save\">Lock &amp; Edit</button>"
                        : "activate\"><button type=\"submit\" name=\"save\">Activate Changes</button>") + "</form>";
        resp.setContentType("text/html");
        resp.getWriter().print("<html><head><title>Oracle WebLogic Server Administration Console</title></head><body>" + changeCenter + body
                + "<div class=\"info\"><p id=\"footerVersion\">WebLogic Server Version: 10.3.6.0</p></div></body></html>");
    }

    /** the deployments table: the running and the prepared applications, to start with switchPortlet */
    private String deployments() {
        StringBuilder rows = new StringBuilder();
        for (String app : host.applications()) {
            rows.append("<tr><td>" + app + "</td><td>Active</td></tr>");
        }
        for (String app : prepared.keySet()) {
            rows.append("<tr><td><input type=\"checkbox\" name=\"AppDeploymentsControlPortletchosenContents\" value=\"" + app + "\"/>" + app
                    + "</td><td>Prepared</td></tr>");
        }
        return "<script>function switchPortlet(page, portlet, form) { var f = document.forms[form]; f.action = '" + PORTAL
                + "' + page; f.submit(); }</script><form name=\"genericTableForm\" method=\"post\" action=\"" + PORTAL
                + "AppDeploymentsControlPage\"><button type=\"submit\" name=\"Install\">Install</button><table>" + rows + "</table></form>";
    }

    /** the install assistant's steps: upload, locate, type, targets, settings, finish (installed in the edit session) */
    private String install(HttpServletRequest req, HttpSession session) throws IOException, ServletException {
        String step = req.getParameter("step");
        String next = "<button type=\"submit\" name=\"Next\">Next</button></form>";
        String form = "<form name=\"form\" method=\"post\" action=\"" + PORTAL + "AppApplicationInstallPage&amp;step=";
        if ("upload".equals(step)) {
            return form + "locate\" enctype=\"multipart/form-data\"><p>Upload a deployment archive</p><input type=\"file\" name=\""
                    + INSTALL + "uploadAppPath\"/>" + next;
        }
        if ("locate".equals(step)) {
            Part part = req.getPart(INSTALL + "uploadAppPath");
            Matcher m = FILE_NAME.matcher(String.valueOf(part.getHeader("content-disposition")));
            if (!m.find() || part.getSize() == 0) {
                return "<p>No file uploaded</p>";
            }
            File war = new File(uploadDir, m.group(1));
            uploadDir.mkdirs();
            Files.copy(part.getInputStream(), war.toPath(), StandardCopyOption.REPLACE_EXISTING);
            session.setAttribute("upload", war);
            return form + "type\"><input type=\"radio\" name=\"" + INSTALL + "selectedAppPath\" value=\"" + war.getName() + "\" checked=\"checked\"/>"
                    + war.getName() + next;
        }
        File war = (File) session.getAttribute("upload");
        if (war == null) {
            return "<p>No deployment chosen</p>";
        }
        if ("type".equals(step)) {
            return form + "targets\"><input type=\"radio\" name=\"" + INSTALL + "appType\" value=\"application\" checked=\"checked\"/>"
                    + "Install this deployment as an application" + next;
        }
        if ("targets".equals(step)) {
            return form + "settings\"><input type=\"checkbox\" name=\"" + INSTALL + "targetBean.chosenStandaloneServers\" value=\""
                    + WebLogicWEMHost.SERVER_NAME + "\"/>" + WebLogicWEMHost.SERVER_NAME + next;
        }
        if ("settings".equals(step) && req.getParameter(INSTALL + "targetBean.chosenStandaloneServers") != null) {
            return form + "finish\"><input type=\"text\" name=\"" + INSTALL + "name\" value=\"" + war.getName().replaceFirst("\\.war$", "")
                    + "\"/><button type=\"submit\" name=\"Finish\">Finish</button></form>";
        }
        String name = req.getParameter(INSTALL + "name");
        if ("finish".equals(step) && name != null && name.matches("\\w+")) {
            session.setAttribute("pending", new Object[] { name, war });
            session.removeAttribute("upload");
            return "<p>The deployment has been installed. Activate the changes to prepare it.</p>" + deployments();
        }
        return "<p>Choose a target and a name</p>";
    }
}

package com.lannobex.portalspy.adapter.server.wem.deployer.tomcat;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Container;
import org.apache.catalina.ContainerServlet;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;

/**
 * Uploads and processes the Siterise Adapter JAR applicable to the /CDA webapp
 */
public class Deployer extends HttpServlet implements ContainerServlet {

    private static final String WEBAPP_INFO = "siterise.webappinfo";
    private static final String ADAPTER_HEADER = "AdapterAction";

    private static final String WEBXML_SNIPPET =
            "<servlet>\n" +
            "<display-name>Siterise Adapter</display-name>\n" +
            "<servlet-name>Siterise</servlet-name>\n" +
            "<servlet-class>com.lannobex.portalspy.adapter.server.wem.adapter.tomcat.Adapter</servlet-class>\n" +
            "</servlet>\n" +
            "<servlet-mapping>\n" +
            "<servlet-name>Siterise</servlet-name>\n" +
            "<url-pattern>/siterise/*</url-pattern>\n" +
            "</servlet-mapping>\n";
    private static final String VGNFURL_SNIPPET =
            "regexURLValidator.ignoreRequestPattern=\"(?i)(.*)(\\.jsp|\\.xsl|\\.css|\\.js|" +
            "\\.jpg|\\.jpeg|\\.ttf|\\.png|\\.xml|\\.html|\\.gif|\\.pdf(?-i)|siterise|webservice|" +
            "CacheService|portal|region|render|vgnExtRemoting|remoting|ViewStaticFile)(.*)\"\n";

    private static final String VGNFURL_FILENAME = "vgnFurl.properties";

    private File tempDir;
    private File catalinaHome;
    private File cdaWebapp;
    private org.apache.catalina.Context currentContext;
    private Context cdaContext;
    private Host currentHost;
    private Wrapper wrapper;
    private RequestDispatcher rd;
    
    public void init() throws ServletException {
        tempDir = (File)getServletContext().getAttribute("javax.servlet.context.tempdir");
        String catalinaHomeLoc = System.getProperty("catalina.home");
        if(catalinaHomeLoc != null) {
            catalinaHome = new File(catalinaHomeLoc);
            if(cdaContext != null) {
                Host cdaHost = (Host)cdaContext.getParent();
                String cdaPath = catalinaHome.getAbsolutePath() + File.separator + cdaHost.getAppBase() + File.separator + 
                        cdaContext.getDocBase();
                cdaWebapp = new File(cdaContext.getDocBase());
                if(!cdaWebapp.isAbsolute()) {
                    cdaWebapp = new File(cdaPath);
                }
                ServletContext cdaServletContext = getServletContext().getContext(cdaContext.getPath());
                if(cdaServletContext != null) {
                    rd = cdaServletContext.getRequestDispatcher("/siterise");
                }
            }
        }
    }

    public Wrapper getWrapper() {
        return wrapper;
    }

    @SuppressWarnings("unchecked")
	public void setWrapper(Wrapper wrapper) {
        this.wrapper = wrapper;
        if(wrapper != null) {
            String templatingContext = System.getProperty("com.vignette.ext.templating.context");
            currentContext = (org.apache.catalina.Context)wrapper.getParent();
            currentHost = (Host)currentContext.getParent();
            for(Container con : currentHost.findChildren()) {
                Context c = (Context)con;
                String path = c.getPath();
                if(templatingContext != null && templatingContext.equals(path)) {
                    cdaContext = c;
                    break;
                } else if("/sites".equals(path) || "/vgn-ext-templating".equals(path)) {
                    cdaContext = c;
                }
            }
        } else {
            currentContext = null;
            currentHost = null;
            cdaContext = null;
            cdaWebapp = null;
        }
    }

    private void initRequest(HttpServletRequest req) {
    	HttpSession session = req.getSession();
    	@SuppressWarnings("unchecked")
		Map<String, File> contextsToWebapps = (Map<String, File>)session.getAttribute(WEBAPP_INFO);
    	if(contextsToWebapps == null) {
	    	contextsToWebapps = new HashMap<String, File>();
	        for(Container c : currentHost.findChildren()) {
	        	if(c instanceof Context) {
		        	Context context = (Context)c;
		        	if(context.getAvailable()) {
		        		String displayPath = context.getPath();
		            	if(displayPath.equals("")) {
		            		displayPath = "/";
		            	}
		            	Host h = (Host)context.getParent();
		            	String docPath = context.getDocBase();
		            	File webapp = new File(docPath);
		            	if(!webapp.isAbsolute()) {
		            		webapp = new File(catalinaHome.getAbsolutePath() + File.separator + h.getAppBase() + File.separator + docPath);
		            	}
		            	contextsToWebapps.put(displayPath, webapp);
		        	}
	        	}
	        }
	        session.setAttribute(WEBAPP_INFO, contextsToWebapps);
    	}
        req.setAttribute(WEBAPP_INFO, contextsToWebapps);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if(rd != null) {
            rd.forward(req, resp);
        } else {
            resp.setContentType("text/plain");
            PrintStream out = new PrintStream(resp.getOutputStream());

            Map<String, String> props = new TreeMap(System.getProperties());
            int num = 0;
            for(Map.Entry<String, String> entry : props.entrySet()) {
                out.println(++num + ": " + entry.getKey() + " = " + entry.getValue());
            }

            Container[] contexts = currentHost.findChildren();
            for(int i = 0; i < contexts.length; i++) {
                Context context = (Context)contexts[i];
                String displayPath = context.getPath();
                if(displayPath.equals("")) {
                    displayPath = "/";
                }
                if(context != null) {
                    Host h = (Host)context.getParent();
                    String docPath = context.getDocBase();
                    File webapp = new File(docPath);
                    if(!webapp.isAbsolute()) {
                        webapp = new File(catalinaHome.getAbsolutePath() + File.separator + h.getAppBase() + File.separator + docPath);
                    }
                    boolean sealedWAR = !webapp.isDirectory();
                    if(sealedWAR) {
                        out.println(displayPath + " | sealed WAR | " + webapp.getAbsolutePath());
                    } else {
                        out.println(displayPath + " | exploded WAR | " + webapp.getAbsolutePath());
                    }
                }
            }
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if(req.getHeader(ADAPTER_HEADER) != null && rd != null) {
        	initRequest(req);
            rd.forward(req, resp);
        } else if(ServletFileUpload.isMultipartContent(req)) {
        	DiskFileItemFactory factory = new DiskFileItemFactory();
        	factory.setRepository(tempDir);
        	ServletFileUpload upload = new ServletFileUpload(factory);
        	
        	try {
        		if(cdaWebapp == null) {
        			String errorMsg = "CDA webapp not found!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
        		}
        		if(!cdaWebapp.isDirectory()) {
        			String errorMsg = "CDA webapp is sealed war!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
        		}
        		
        		String webInfLoc = cdaWebapp.getAbsolutePath() + File.separator + "WEB-INF";
        		
        		File cdaWebXML = new File(webInfLoc + File.separator + "web.xml");
        		if(!cdaWebXML.exists() || !cdaWebXML.canWrite()) {
        			String errorMsg = "CDA webapp's web.xml is missing or not writable!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
        		}
        		
        		File cdaWebLib = new File(webInfLoc + File.separator + "lib");
        		if(!cdaWebLib.exists() || !cdaWebLib.canWrite()) {
        			String errorMsg = "CDA webapp's lib directory is missing or not writable!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
        		}
        		
        		File siteriseJar = new File(cdaWebLib, "siterise.jar");
        		if(siteriseJar.exists() && !siteriseJar.canWrite()) {
        			String errorMsg = "CDA siterise.jar is not writable!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
        		}
        		
        		getServletContext().log("cdaWebXML: " + cdaWebXML.getAbsolutePath());
        		getServletContext().log("cdaWebLib: " + cdaWebLib.getAbsolutePath());
        		
        		boolean adapterUploaded = false;
        		for(FileItem fi : (List<FileItem>)upload.parseRequest(req)) {
        			String fieldName = fi.getFieldName();
        			if("adapter".equals(fieldName)) {
        				fi.write(siteriseJar);
        				adapterUploaded = true;
        			}
        		}

        		if(adapterUploaded) {
        			File furlProps = new File(webInfLoc + File.separator + "classes" + File.separator + VGNFURL_FILENAME);
    				registerAdapter(cdaWebXML, furlProps);
				} else {
        			String errorMsg = "Adapter upload failed!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
				}
        		
                cdaContext.reload();
                ServletContext cdaServletContext = getServletContext().getContext(cdaContext.getPath());
                if(cdaServletContext == null) {
        			String errorMsg = "Failed to register siterise request dispatcher!";
                    getServletContext().log(errorMsg);
                    throw new ServletException(errorMsg);
                } else {
                    rd = cdaServletContext.getRequestDispatcher("/siterise");
                }
        	} catch(Exception e) {
        		String errorMsg = "siterise.jar deployment failed - " + e;
                getServletContext().log(errorMsg);
                throw new ServletException(errorMsg);
        	}
        } else {
        	getServletContext().log("Unrecognized HTTP POST!");
        }
    }

    private boolean registerAdapter(File webxml, File furlProps) throws Exception {
    	boolean retval = false;
    	
    	String webXMLStr = FileUtils.readFileToString(webxml);
    	if(!webXMLStr.contains("siterise")) {
    		String lastModuleRef = "</servlet>";
    		int lastidx = webXMLStr.lastIndexOf(lastModuleRef);
    		if(lastidx > -1) {
    			int idx = lastidx + lastModuleRef.length();
    			String newXML = webXMLStr.substring(0, idx);
    			newXML += WEBXML_SNIPPET;
    			newXML += webXMLStr.substring(idx);

    			FileUtils.writeStringToFile(webxml, newXML);
    			
    			boolean needFurlProps = true;
    			if(furlProps.exists()) {
    				String furlPropsStr = FileUtils.readFileToString(furlProps);
    				if(!furlPropsStr.contains("siterise")) {
    					File backup = new File(furlProps.getParent(), VGNFURL_FILENAME + ".backup");
    					FileUtils.copyFile(furlProps, backup);
    				} else {
    					needFurlProps = false;
    				}
    			} 
    			if(needFurlProps) {
        			FileUtils.writeStringToFile(furlProps, VGNFURL_SNIPPET);
    			}

    			retval = true;
    		} else {
    			throw new ServletException("CDA webapp's web.xml has no servlet element!");
    		}
    	}
    	
    	return retval;
    }
}

/*
 * Tomcat-specific adapter that extends BaseAdapter. It adds the files in Tomcat's conf directory
 * to the configuration report and lists webapps as folder assets. It also copies a supplied file
 * into a webapp directory, and sends every log call to one shared ContextLogger. getWebappInfo and
 * setWebappFile both read the "siterise.webappinfo" request attribute, which maps context paths
 * such as "/shop" to webapp directories.
 */
package com.lannobex.portalspy.adapter.server.wem.adapter.tomcat;

import com.lannobex.portalspy.adapter.server.shared.PathUtils;
import com.lannobex.portalspy.adapter.server.shared.WSServerUtils;
import com.lannobex.portalspy.adapter.server.wem.adapter.BaseAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.vignette.logging.context.ContextLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Adapter extends BaseAdapter {
	
	private static final ContextLogger LOG = ContextLogger.getLogger(Adapter.class);
	
	/**
	 * Writes a plain-text page that lists every appender attached to LOG. An exception raised
	 * while listing is printed into the response body with its stack trace instead of being
	 * thrown.
	 */
	protected void debugResponse(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		info("debugResponse");
		info("BLAH");
		error("BLAH");
		debug("BLAH");
		
    	resp.setContentType("text/plain");
    	PrintStream out = new PrintStream(resp.getOutputStream());
    	
    	try {
			out.println("Hello world");
			Enumeration e = LOG.getAllAppenders();
			while(e.hasMoreElements()) {
				out.println("appender: " + e.nextElement());
			}
			out.println("Goodbye world");
    	} catch(Exception e) {
    		out.println("error: " + e + "\n" + e.getMessage());
    		e.printStackTrace(out);
    	}
	}
	
	/**
	 * Starts from the base adapter's map and adds a "Tomcat Configuration" entry. It maps each
	 * regular file directly inside catalina.base/conf, keyed by absolute path, to a FileInfo.
	 * Subdirectories are skipped. The entry is left out when the property is unset, either
	 * directory is missing, or no files are found.
	 */
	public Map getConfigInfo() throws Exception {
		Map retval = super.getConfigInfo();
		
		String cb = System.getProperty("catalina.base");
		if(cb != null) {
			File baseDir = new File(cb);
			if(baseDir.exists()) {
				File confDir = new File(baseDir, "conf");
				if(confDir.exists()) {
					Map configFiles = new HashMap();
					
					for(File cf : confDir.listFiles()) {
						if(cf.exists() && cf.isFile()) {
							// Create FileInfo object for this guy
							String path = cf.getAbsolutePath();
							long length = cf.length();
							long lastModified = cf.lastModified();
							boolean readOnly = !cf.canWrite();
							// The checksum comes from WSServerUtils, which is given this file's
							// path, the servlet context and this adapter.
							long checksum = WSServerUtils.getChecksum(path,getServletContext(), this);
							
							FileInfo fi = new FileInfo(path,length,lastModified,readOnly,checksum);
							configFiles.put(path, fi);
						}
					}
					if(configFiles.size() > 0) {
						retval.put("Tomcat Configuration", configFiles);
					}
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Only logs the call; the bundle and the response are not used.
	 */
	protected void importBundle(File bundle, HttpServletResponse resp) {
		info("importBundle");
	}
	
	public List getWebappInfo() throws Exception {
		info("getWebappInfo");
		List<AssetInfo> webappTree = new ArrayList();
		
		HttpServletRequest req = getHttpRequest();
		final Map<String,File> contextToWebapp = (Map)req.getAttribute("siterise.webappinfo");
		
		// With no mapping, the list holds one folder named after this request's own context path
		// without its leading slash. A root context path of "" stays "".
		if(contextToWebapp == null || contextToWebapp.size() == 0) {
			// No webapp map available: fall back to this webapp's own context
			AssetInfo folder = new AssetInfo();
			folder.setType("folder");

			String ctx = getHttpRequest().getContextPath();
			if(ctx.length() > 1) {
				ctx = ctx.substring(1);
			}
			
			folder.setTitle(ctx);
			webappTree.add(folder);
			
		} else {
			for(String contextPath : contextToWebapp.keySet()) {
				// A context path of "/" or "" becomes "ROOT"; "/shop" becomes "shop".
				String title = contextPath.length() > 1 ? contextPath.substring(1) : "ROOT";
				
				AssetInfo folder = new AssetInfo();
				folder.setType("folder");
				folder.setTitle(title);
				
				webappTree.add(folder);
			}
		}
		
		// Collections.sort requires AssetInfo to be Comparable, so the result follows its natural
		// order.
		Collections.sort(webappTree);
		return webappTree;
	}
	
	protected void setWebappFile(String path, File file) throws Exception {
		info("setWebappFile");
		HttpServletRequest req = getHttpRequest();
		final Map<String,File> contextToWebapp = (Map)req.getAttribute("siterise.webappinfo");

		// The map is keyed with a leading slash, so one is prefixed to the token ID to build the
		// lookup key.
		String contextPath = "/" + PathUtils.extractTokenID(path);
		String resourcePath = PathUtils.extractTokenPath(path);
		
		File webappBase = contextToWebapp.get(contextPath);
		String targetPath = webappBase.getAbsolutePath() + File.separator + resourcePath;
		String basePath = webappBase.getCanonicalPath();
		// The trailing separator stops a sibling such as "/webapps/shop2" from passing the prefix
		// test against base "/webapps/shop".
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonicalizing resolves ".." segments. For example, resource "../other/x" resolves
		// outside the base and throws before anything is copied.
		if(!new File(targetPath).getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Resource path is outside of the webapp: " + path);
		}
		FileUtils.copyFile(file.getAbsolutePath(), targetPath);
	}
	
	/**
	 * This and the following overloads forward directly to the static LOG at the matching level.
	 */
	public void error(String message) {
		LOG.error(message);
	}

	public void error(Throwable t) {
		LOG.error(t);
	}

	public void error(String message, Throwable t) {
		LOG.error(message, t);
	}

	public void debug(String message) {
		LOG.debug(message);
	}

	public void warn(String message) {
		LOG.warn(message);
	}

	public void warn(Throwable t) {
		LOG.warn(t);
	}

	public void warn(String message, Throwable t) {
		LOG.warn(message, t);
	}

	public void info(String message) {
		LOG.info(message);
	}	
}

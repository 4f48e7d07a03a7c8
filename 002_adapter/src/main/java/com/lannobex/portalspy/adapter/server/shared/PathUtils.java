/*
 * Maps virtual paths that begin with a %...% token to real filesystem paths or resource URLs, and
 * back again, using one static table of token roots shared by all callers. setPathToken registers
 * a root, and realToVirtualPath swaps a registered root prefix for its token. virtualToRealPath
 * swaps the token back for its root; for unregistered tokens it falls back to the portal webapp
 * root or a servlet context's real path.
 */
package com.lannobex.portalspy.adapter.server.shared;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

public class PathUtils {

	public static final String PORTAL_WEBAPP_TOKEN = "%webapp.portal%";
    public static final String CONFIG_DIR_TOKEN = "%config.dir%";
    public static final String CONFIG_VAR_TOKEN = "%config.var%";
    public static final String STATIC_DIR_TOKEN = "%static.dir%";
	
    public static final String WEBAPP_PREFIX = "%webapp.";
    public static final String PBD_PREFIX = "%pbd.";
    public static final String CONTENT_INSTANCE_PREFIX = "%ci.";
    
    /**
     * Group 1 is the text between the first dot and the closing %, and group 2 is everything after
     * it; for "%config.var%/a/b" they are "var" and "/a/b".
     */
    private static final Pattern ID_EXTRACT = Pattern.compile("%[^\\.]+\\.([^%]+)%(.*)");

    /**
     * Token-to-root table shared across the process; roots are stored canonicalized unless they
     * are file: or jndi: URLs.
     */
    private static final Properties PATH_TOKENS = new Properties();

    /**
     * If canonicalization fails, the path is stored as given; a null path throws
     * NullPointerException at startsWith.
     */
    public static void setPathToken(String token, String path) {
        if(!path.startsWith("file:") && !path.startsWith("jndi:")) {
            try {
                path = new File(path).getCanonicalPath();
            } catch (IOException ioe) {
                // swallow
            }
        }
        PATH_TOKENS.setProperty(token, path);
    }

    public static void setPathToken(String token, File file) {
        setPathToken(token, file.getPath());
    }

    public static String realToVirtualPath(String path, String token) {
        if(!path.startsWith("file:") && !path.startsWith("jndi:")) {
            try {
                path = new File(path).getCanonicalPath();
            } catch (IOException ioe) {
                // swallow
            }
        }

        String realRoot = PATH_TOKENS.getProperty(token);
        // The path must be strictly longer than the root, so a path equal to the root comes back
        // unchanged. With root /opt/app and path /opt/app/x, the result is the token followed by
        // "/x".
        if(realRoot != null && path.length() > realRoot.length()
           && path.startsWith(realRoot)) {
            return token + path.substring(realRoot.length());
        } else {
            return path;
        }
    }

    public static String realToVirtualPath(File file, String token) {
        String path = file.getPath();
        try {
            path = file.getCanonicalPath();
        } catch (IOException ioe) {
            // swallow
        }

        return realToVirtualPath(path, token);
    }

    public static String virtualToRealPath(String path) {
        // Without a servlet context, only registered tokens, the pbd fallback and file: stripping
        // apply.
        return virtualToRealPath(path, null, null);
    }

    public static String virtualToRealPath(String path,
                                           ServletContext servletContext,
                                           Logger log) {

        String retval = path;

        if(path.startsWith("%")) {
            // The token runs up to and including the last %, so "%webapp.portal%/x" gives
            // "%webapp.portal%".
            String token = path.substring(0, path.lastIndexOf('%') + 1);
            String realRoot = PATH_TOKENS.getProperty(token);
            if(realRoot == null) {
                ServletContext sc = null;
                if(token.startsWith(PBD_PREFIX)) {
                    realRoot = PATH_TOKENS.getProperty(PORTAL_WEBAPP_TOKEN);
                } else if(path.startsWith(WEBAPP_PREFIX)
                          && servletContext != null) {
                    // The token ID becomes the context path, so "%webapp.shop%/x" looks up context
                    // "/shop".
                    String webappContextPath = "/" + extractTokenID(path);
                    sc = servletContext.getContext(webappContextPath);
                } else if(token.equals(STATIC_DIR_TOKEN)
                          && servletContext != null) {
                    sc = servletContext.getContext("/file_source");
                }

                if(sc != null) {
                    // getRealPath returns null when the context has no expanded directory. The URL
                    // of resource "/" is then used instead, which is why file: and jndi: prefixes
                    // are checked below.
                    realRoot = sc.getRealPath("");
                    if (realRoot == null) {
                    	try {
                    		realRoot = sc.getResource("/").toString();
                    	} catch (Exception e) {
                    		if(log != null) {
                    			log.error(e);
                    		}
                    	}
                    }
                }

                // Only the static dir root is cached, so later lookups of it skip the servlet
                // context; pbd and webapp roots are resolved again on every call.
                if(token.equals(STATIC_DIR_TOKEN) && realRoot != null) {
                    setPathToken(STATIC_DIR_TOKEN, realRoot);
                }
            }

            if(realRoot != null) {
                // The remainder after the token is appended to the root and then canonicalized
                // unless it is a URL; on IOException the joined string is kept.
                String fullpath = realRoot
                                  + path.substring(token.length());
                if(!fullpath.startsWith("file:") && !fullpath.startsWith("jndi:")) {
                    try {
                        retval = new File(fullpath).getCanonicalPath();
                    } catch (IOException ioe) {
                        retval = fullpath;
                    }
                } else {
                    retval = fullpath;
                }
            } else {
                // An unresolved token leaves the input path unchanged as the result.
                if(log != null) {
                    log.warn("Couldn't find real root for virtual path "
                             + path);
                }
            }
        } else if(path.startsWith("file:")) {
            // Plain file: paths lose only the five-character scheme prefix.
            retval = path.substring(5);
        }

        return retval;
    }

    public static String scrubPath(File path) {
        String p = path.getPath();
        try {
            p = path.getCanonicalPath();
        } catch (IOException ioe) {
            // swallow
        }
        // Removes at most one trailing / or \ left after canonicalization.
        if (p.lastIndexOf("/") == p.length() - 1) {
            p = p.substring(0, p.length() - 1);
        } else if (p.lastIndexOf("\\") == p.length() - 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public static String extractTokenID(String token) {
        // Both extract methods return an empty string when the input does not match the token
        // pattern.
        String retval = "";
        Matcher m = ID_EXTRACT.matcher(token);
        if(m.matches()) {
            retval = m.group(1);
        }

        return retval;
    }

    public static String extractTokenPath(String token) {
        String retval = "";
        Matcher m = ID_EXTRACT.matcher(token);
        if(m.matches()) {
            retval = m.group(2);
        }

        return retval;
    }

    /**
     * Prints "/blah/blah/path/to/DATA", the part after the token.
     */
    public static void main(String[] args) throws Exception {
    	String path = "%config.var%/blah/blah/path/to/DATA";
    	System.out.println(PathUtils.extractTokenPath(path));
    }
}

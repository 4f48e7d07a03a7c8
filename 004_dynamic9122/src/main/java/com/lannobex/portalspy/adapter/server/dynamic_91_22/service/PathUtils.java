package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Maps tokens such as %config.dir% to real root directories and converts paths in both directions.
 */
public class PathUtils {

   public static final String PORTAL_WEBAPP_TOKEN = "%webapp.portal%";
   public static final String CONFIG_DIR_TOKEN = "%config.dir%";
   public static final String CONFIG_VAR_TOKEN = "%config.var%";
   public static final String STATIC_DIR_TOKEN = "%static.dir%";

   public static final String WEBAPP_PREFIX = "%webapp.";
   public static final String PBD_PREFIX = "%pbd.";
   public static final String CONTENT_INSTANCE_PREFIX = "%ci.";

   /**
    * For "%webapp.portal%/a/b", group 1 is "portal" and group 2 is "/a/b". A path that does not
    * match gives empty strings.
    */
   private static final Pattern ID_EXTRACT = Pattern.compile("%[^\\.]+\\.([^%]+)%(.*)");

   // a map to hold token=value pairs
   private static final Properties PATH_TOKENS = new Properties();

   /////////////////
   // Path setter //
   /////////////////

   public static void setPathToken(String token, String path) {
      // clean the path up first
      if (!path.startsWith("file:") && !path.startsWith("jndi:")) {
         // file: and jndi: values are stored unchanged. If canonicalization fails, the path is
         // kept as given.
         try {
            path = new File(path).getCanonicalPath();
         }
         catch (IOException ioe) {
         }
      }
      // Setting the same token again replaces its earlier root.
      PATH_TOKENS.setProperty(token, path);
   }

   public static void setPathToken(String token, File file) {
      setPathToken(token, file.getPath());
   }


   /////////////////////////////
   // Real/Virtual Converters //
   /////////////////////////////

   /**
    * Convert a real path to a token based virtual path. The token
    * must be set using setPathToken(String,String).
    *
    */
   public static String realToVirtualPath(String realPath, String token) {
      // clean the path up first
      if (!realPath.startsWith("file:") && !realPath.startsWith("jndi:")) {
         try {
            realPath = new File(realPath).getCanonicalPath();
         }
         catch (IOException ioe) {
         }
      }
      String realRoot = PATH_TOKENS.getProperty(token);
      // The prefix must end at a separator. Root "/opt/app" converts "/opt/app/x" but not
      // "/opt/apple", and a path equal to the root is returned unchanged.
      if (realRoot != null && realPath.length() > realRoot.length() && realPath.startsWith(realRoot)
            && (realRoot.endsWith("/") || realRoot.endsWith("\\")
                || "/\\".indexOf(realPath.charAt(realRoot.length())) >= 0)) {
         // For example, root "/opt/app" with path "/opt/app/x/y" gives "%config.dir%/x/y".
         return token + realPath.substring(realRoot.length());
      }
      else {
         return realPath;
      }
   }

   public static String realToVirtualPath(File file, String token) {
      String realPath = file.getPath();
      try {
         realPath = file.getCanonicalPath();
      }
      catch (IOException ioe) {}
      return realToVirtualPath(realPath, token);
   }


   /**
    * Convert a token based virtual path to a real path. Tokens must
    * be set using setPathToken(String,String) before this is
    * called.
    *
    */
   public static String virtualToRealPath(String imaginaryPath) {
      return virtualToRealPath(imaginaryPath, null, null);
   }

   public static String virtualToRealPath(String imaginaryPath, ServletContext servletContext, Logger log) {
      String retval = imaginaryPath;

      // see if this is a token-based path
      if (imaginaryPath.startsWith("%")) {
         // get the token
         String token = imaginaryPath.substring(0, imaginaryPath.lastIndexOf('%') + 1);

         // see if we have a matching path
         String realRoot = PATH_TOKENS.getProperty(token);

         // The token runs up to the last '%', so a '%' later in the path makes this lookup miss.
         if (realRoot == null) {
            // if not, lets see if we can find the path in the PBD or Webapp tokens,
            // which may be 1 path level deeper than the token we were given
            ServletContext sc = null;
            if (token.startsWith(PBD_PREFIX)) {
               // PBD tokens resolve to the portal webapp root.
               realRoot = PATH_TOKENS.getProperty(PORTAL_WEBAPP_TOKEN);
            }
            else if (imaginaryPath.startsWith(WEBAPP_PREFIX) && servletContext != null) {
               // Need to extract the token ID from the imaginarypath
               String webappContextPath = "/" + PathUtils.extractTokenID(imaginaryPath);
               // For example, "%webapp.foo%/x" looks up the context "/foo".
               sc = servletContext.getContext(webappContextPath);
            }
            else if (token.equals(STATIC_DIR_TOKEN) && servletContext != null) {
               // static files are assumed to live in the /file_source context
               sc = servletContext.getContext("/file_source");
            }
            // check to see if we have a final destination
            if (sc != null) {
               // getRealPath returns null when the context is not on disk, and then the resource
               // URL is used instead.
               realRoot = sc.getRealPath("");
               // fall back to the resource URL when no real path is available
               if (realRoot == null) {
                  try {
                     realRoot = sc.getResource("/").toString();
                  }
                  catch (Exception e) {
                     if (log != null) {
                        log.error(e);
                     }
                  }
               }
            }
            // remember the resolved static dir root
            if (token.equals(STATIC_DIR_TOKEN) && realRoot != null) {
               // Caches the static root so later calls skip the context lookup.
               PathUtils.setPathToken(STATIC_DIR_TOKEN, realRoot);
            }
         }
         // see if we got something that won't fail with a null pointer exception
         if (realRoot != null) {
            String fullpath = realRoot + imaginaryPath.substring(token.length());
            // clean the path up
            if (!fullpath.startsWith("file:") && !fullpath.startsWith("jndi:")) {
               try {
                  retval = new File(fullpath).getCanonicalPath();
               }
               catch (IOException ioe) {
                  retval = fullpath;
               }
            }
            else {
               retval = fullpath;
            }
         }
         else if (log != null) {
            log.warn("Couldn't find real root for virtual path " + imaginaryPath);
         }
      }
      else if (imaginaryPath.startsWith("file:")) {
         // Strips the five-character "file:" prefix.
         retval = imaginaryPath.substring(5);
      }
      return retval;
   }



   ///////////
   // Utils //
   ///////////


   public static String scrubPath(File file) {
      String path = file.getPath();
      try {
         path = file.getCanonicalPath();
      }
      catch (IOException ioe) {}
      // Only a single trailing separator is removed.
      if (path.lastIndexOf("/") == path.length() - 1) {
         path = path.substring(0, path.length() - 1);
      }
      else if (path.lastIndexOf("\\") == path.length() - 1) {
         path = path.substring(0, path.length() - 1);
      }
      return path;
   }

   public static String extractTokenID(String path) {
      String retval = "";
      Matcher m = ID_EXTRACT.matcher(path);
      if (m.matches()) {
         retval = m.group(1);
      }
      return retval;
   }

   public static String extractTokenPath(String path) {
      String retval = "";
      Matcher m = ID_EXTRACT.matcher(path);
      if (m.matches()) {
         retval = m.group(2);
      }
      return retval;
   }

   public static void main(String[] args) throws Exception {
      String path = "%config.var%/blah/blah/path/to/DATA";
      System.out.println(PathUtils.extractTokenPath(path));
   }
}

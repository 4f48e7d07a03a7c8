/*
 * Dispatches HTTP web-service calls onto adapter methods by reflection and writes XML or binary
 * replies; it also serves checksums, files and folder listings from web applications.
 * loadMethodCache builds a map from signature keys such as "name+string+int" to implementation
 * methods. processMethod rebuilds the same key from a MethodInfo, turns the string and file
 * parameters into typed arguments and invokes the method on the adapter. It then either writes an
 * error or ticket reply itself or returns the result for processResponse to write. A call that
 * throws LongRunningRequestException is parked in the shared longRunningRequests map under a new
 * id, which processTicket later polls, cancels or collects; the remaining methods turn virtual,
 * jndi:, file: and plain paths into checksums, local files or trees of AssetInfo and FileInfo
 * nodes.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.adapter.shared.static015.XMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSServerUtils
{
    /**
     * Shared short-style US date-and-time format used to parse "date" parameters; DateFormat
     * instances are not thread-safe, so every parse locks on this one.
     */
    private final static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);

    /**
     * Fills cache with one entry per public method of apiClass, mapped to the method with the same
     * name and parameter classes on implClass. The key is the name followed by "+" and a wire type
     * name for each parameter, so find(String, int) becomes "find+string+int", the same form
     * processMethod builds from a request. Parameter classes outside the listed ones all get the
     * name "missingType", so overloads that differ only in such types share a key and the later
     * one overwrites the earlier.
     */
    public static void loadMethodCache(Map cache, Class apiClass, Class implClass) throws Exception
    {
        Method[] methods = apiClass.getMethods();
        // key each method by its name followed by the wire type names of its parameters
        for (int i = 0; i < methods.length; i++) {
            String methodName = methods[i].getName();
            Class[] paramTypes = methods[i].getParameterTypes();
            Method method = implClass.getMethod(methodName, paramTypes);
            if (method != null) {
                String methodKey = methodName;
                for (int j = 0; j < paramTypes.length; j++) {
                    String paramTypeName = "missingType";
                    if (String.class.equals(paramTypes[j])) {
                        paramTypeName = "string";
                    } else if (String[].class.equals(paramTypes[j])) {
                        paramTypeName = "stringArray";
                    } else if (UniquelyIdentifiable[].class.equals(paramTypes[j])) {
                        paramTypeName = "uidArray";
                    } else if (int.class.equals(paramTypes[j]) || Integer.class.equals(paramTypes[j])) {
                        paramTypeName = "int";
                    } else if (File.class.equals(paramTypes[j])) {
                        paramTypeName = "file";
                    } else if (Date.class.equals(paramTypes[j])) {
                        paramTypeName = "date";
                    } else if (byte[].class.equals(paramTypes[j]) || Byte[].class.equals(paramTypes[j])) {
                        paramTypeName = "bytes";
                    } else if (Boolean.class.equals(paramTypes[j]) || boolean.class.equals(paramTypes[j])) {
                        paramTypeName = "boolean";
                    }
                    methodKey += ("+" + paramTypeName);
                }
                cache.put(methodKey, method);
            }
        }
    }

    /**
     * Minimal holder for one uid/type pair parsed from a "uidArray" parameter and handed to
     * adapter methods as UniquelyIdentifiable.
     */
    private static class UID implements UniquelyIdentifiable
    {
        private String uid;
        private String type;

        private UID(String uid, String type)
        {
            this.uid = uid;
            this.type = type;
        }

        public String getUID()
        {
            return uid;
        }

        public String getType()
        {
            return type;
        }
    }

    /**
     * Handles the cancel and polling parameters for long-running calls. Returns Boolean.FALSE when
     * neither parameter names a stored request, so the caller must go on to a normal method call.
     * Returns Boolean.TRUE when the request is fully handled, either by a cancel (which writes no
     * body) or by an in-progress reply already written. Otherwise it returns the finished
     * request's result, with void.class standing in for a null result.
     */
    public static Object processTicket(HttpServletRequest req, HttpServletResponse resp, Map longRunningRequests) throws IOException
    {
        Object retval = Boolean.FALSE;
        String cancelTicket = req.getParameter("cancelTicket");
        String ticket = req.getParameter("ticket");
        // A cancel removes the entry before interrupting it, so a later poll with the same id
        // finds nothing and yields FALSE.
        if (cancelTicket != null)
        {
            LongRunningRequest lrr = (LongRunningRequest)longRunningRequests.get(cancelTicket);
            if (lrr != null)
            {
                longRunningRequests.remove(cancelTicket);
                if (lrr.isAlive())
                {
                    lrr.interrupt();
                }
                retval = Boolean.TRUE;
            }
        }
        // The identity test works because retval still holds the Boolean.FALSE constant unless a
        // cancel matched; a request carrying both parameters polls only if its cancel did not
        // match.
        if (retval == Boolean.FALSE && ticket != null)
        {
            LongRunningRequest lrr = (LongRunningRequest)longRunningRequests.get(ticket);
            if (lrr != null)
            {
                if (lrr.isAlive())
                {
                    returnInProgress(lrr.getPercentComplete(),lrr.getStatusMessage(),resp);
                    retval = Boolean.TRUE;
                } else {
                    // A finished request is removed by the first poll that sees it done, so its
                    // result can be collected only once.
                    longRunningRequests.remove(ticket);
                    retval = lrr.getResult();
                    if (retval == null)
                    {
                        retval = void.class;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Dispatches one call by building the signature key from the method name and the declared
     * parameter type names, converting each parameter in that order and invoking the cached Method
     * on adapter. Returns null when the reply has already been written (unknown signature, thrown
     * error or a new ticket). Returns void.class for a void or null result, and otherwise the
     * result object, which the caller passes to processResponse.
     */
    public static Object  processMethod(HttpServletResponse resp, 
                                        MethodInfo mi, 
                                        Map methodCache, 
                                        Map longRunningRequests, 
                                        WSAdapter adapter)
        throws IOException
    {
        Object retval = null;
        String methodKey = mi.getMethodName();
        List<?> paramTypes = mi.getParamTypes();
        LinkedList<String> params = mi.getParams();
        LinkedList<File> files = mi.getFiles();

        // Key example: method "save" with types [string, file] gives "save+string+file", matching
        // the key that loadMethodCache stored.
        Iterator<?> paramTypeIterator = paramTypes.iterator();
        while (paramTypeIterator.hasNext())
        {
            methodKey += ("+" + paramTypeIterator.next());
        }
        Method method = (Method)methodCache.get(methodKey);
        if (method == null)
        {
            returnError("Web service method "+mi.getMethodName()+" with specified signature not found.", resp);
            return null;
        }
        Object[] methodArgs = new Object[0];
        List<Object> orderedArgs = new ArrayList<Object>();
        // params and files are separate queues consumed front to back. Each "bytes" or "file" type
        // takes the next uploaded file and every other recognized type takes the next string, so
        // both queues must follow the declared type order.
        for (int index = 0; index < paramTypes.size(); index++)
        {
            String type = (String)paramTypes.get(index);
            // need to convert the incoming parameter (represented as a string) to the proper type
            if ("bytes".equals(type))
            {
                // need to get file and then convert to bytes
                File f = (File)files.removeFirst();
                // The whole file is read into memory as the byte[] argument.
                orderedArgs.add(FileUtils.fileToBytes(f));
            } else if ("file".equals(type))
            {
                orderedArgs.add(files.removeFirst());
            } else if ("stringArray".equals(type))
            {
                // Values are joined by "|||", and the split limit of -1 keeps trailing empty
                // entries, so "a|||b" gives {"a","b"} and "a|||" gives {"a",""}. An empty string,
                // the literal "null" or a missing value all become a null array.
                String arg = (String)params.removeFirst();
                String[] array = null;
                if (arg != null && !arg.equals("null"))
                {
                    List<String> strlist = new ArrayList<String>();
                    String[] tokens = arg.length() > 0 ? arg.split("\\|\\|\\|", -1) : new String[0];
                    for (int t = 0; t < tokens.length; t++)
                    {
                        strlist.add(tokens[t]);
                    }
                    if (strlist.size() > 0)
                    {
                        array = strlist.toArray(new String[strlist.size()]);
                    }
                }
                orderedArgs.add(array);
            } else if ("date".equals(type))
            {
                // An empty, "null" or unparseable value becomes a null Date rather than failing
                // the call.
                String dateArg = (String)params.removeFirst();
                Date d = null;
                try {
                    if (dateArg != null && dateArg.length() > 0 && !dateArg.equals("null"))
                    {
                        synchronized (DATE_FORMAT)
                        {
                            d = DATE_FORMAT.parse(dateArg);
                        }
                    }
                } catch (ParseException pe) {
                    // do nothing
                }
                orderedArgs.add(d);
            } else if ("int".equals(type))
            {
                // The literal text "null" is the wire form of a null argument here and for the
                // boolean and string types; Boolean.valueOf yields false for any text other than
                // "true", ignoring case.
                String intArg = (String)params.removeFirst();
                orderedArgs.add(intArg != null && !intArg.equals("null") ? Integer.valueOf(intArg) : null);
            } else if ("boolean".equals(type))
            {
                String boolArg = (String)params.removeFirst();
                orderedArgs.add(boolArg != null && !boolArg.equals("null") ? Boolean.valueOf(boolArg) : null);
            } else if ("string".equals(type))
            {
                String stringArg = (String)params.removeFirst();
                orderedArgs.add(stringArg != null && !stringArg.equals("null") ? stringArg : null);
            } else if ("uidArray".equals(type))
            {
                // Entries are separated by "+" and each one is "uid|type", so "a1|page+b2|doc"
                // yields two UIDs; every entry must hold both parts for the second nextToken call
                // to succeed.
                String uidArg = (String)params.removeFirst();
                UniquelyIdentifiable[] uids = null;
                if (uidArg != null && !uidArg.equals("null"))
                {
                    List<UID> uidlist = new ArrayList<UID>();
                    StringTokenizer st = new StringTokenizer(uidArg, "+");
                    while (st.hasMoreTokens())
                    {
                        String t = st.nextToken();
                        StringTokenizer st2 = new StringTokenizer(t, "|");
                        uidlist.add(new UID(st2.nextToken(), st2.nextToken()));
                    }
                    if (uidlist.size() > 0)
                    {
                        uids = uidlist.toArray(new UniquelyIdentifiable[uidlist.size()]);
                    }
                }
                orderedArgs.add(uids);
            }
        }
        // Each recognized type adds exactly one entry, possibly null, so the list is empty only
        // when no recognized types were sent; the fallback then passes one null for each declared
        // parameter of the method.
        if (orderedArgs.size() > 0)
        {
            methodArgs = orderedArgs.toArray(new Object[orderedArgs.size()]);
        } else
        {
            // if there were arguments and they were all null, then pass null values as args for the method
            if (method.getParameterTypes().length > 0)
            {
                for (int k = 0; k < method.getParameterTypes().length; k++)
                {
                    orderedArgs.add(null);
                }
                methodArgs = orderedArgs.toArray(new Object[orderedArgs.size()]);
            }
        }

        Throwable error = null;
        try {
            // invoke wraps anything thrown by the adapter method in InvocationTargetException, so
            // the cause is unwrapped below; other throwables from the call itself, such as
            // mismatched argument types, are reported as they are.
            retval = method.invoke(adapter, methodArgs);
        } catch (InvocationTargetException ite) {
            // The adapter signals background work by throwing this exception. The request is
            // stored under a new id and started before the id is written back as a "ticket" reply,
            // so the id is already registered by the time the client sees it.
            if (ite.getCause() instanceof LongRunningRequestException)
            {
                // put the request on hold by adding it to the cache, starting the
                // thread and returning a ticket to the caller
                LongRunningRequestException lrre = (LongRunningRequestException)ite.getCause();
                LongRunningRequest lrr = lrre.getLongRunningRequest();
                String newticket = UniqueIDFactory.makeUID();
                longRunningRequests.put(newticket, lrr);
                lrr.start();
                returnTicket(newticket, resp);
                // just return null here
                return null;
            }
            error = ite.getCause();
        } catch (Throwable t) {
            error = t;
        }
        if (error != null)
        {
            returnError(error, resp);
            return null;
        }
        // Mapping null to void.class means processResponse, which calls getClass() on its
        // argument, never receives null from here.
        return (retval == null) ? void.class : retval;
    }

    /**
     * Writes the result of a call; retval must be non-null, and void.class means no value. void,
     * Integer and Boolean results become a one-line XML reply such as <response type="int"
     * value="42"/>. A File is streamed with its length and name, and an InputStream is streamed
     * with unknown length. Every other object, Strings included, is serialized to a temporary
     * file, which is streamed and then deleted.
     */
    public static void processResponse(HttpServletRequest req, HttpServletResponse resp, Object retval)
        throws IOException
    {
        Class<?> rettype = (retval == void.class) ? void.class : retval.getClass();
        String responseXML = null;
        byte[] blob = null;
        InputStream stream = null;
        int contentlen = -1;
        File tempFile = null;
        String filename = null;
        if (void.class.equals(rettype))
        {
            responseXML = "<response type=\"void\"/>\n";
        } else if (Integer.class.equals(rettype) || int.class.equals(rettype))
        {
            responseXML = "<response type=\"int\" value=\""+retval+"\"/>\n";
        } else if (Boolean.class.equals(rettype) || boolean.class.equals(rettype))
        {
            responseXML = "<response type=\"boolean\" value=\""+retval+"\"/>\n";
        } else if (File.class.equals(rettype))
        {
            File f = (File)retval;
            contentlen = (int)f.length();
            filename = f.getName();
            stream = new FileInputStream(f);
        } else if (InputStream.class.isAssignableFrom(rettype))
        {
            stream = (InputStream)retval;
        } else
        {
            tempFile = File.createTempFile("siterise", null);
            SerializationUtils.serializeToFile(retval, tempFile);
            contentlen = (int)tempFile.length();
            filename = tempFile.getName();
            stream = new java.io.FileInputStream(tempFile);
        }

        // An AdapterAction request header is echoed back and is used as the download name when no
        // file name is known, as for an InputStream result.
        String adapterAction = req.getHeader("AdapterAction");
        if (adapterAction != null)
        {
            resp.setHeader("AdapterAction", adapterAction);
            if (filename == null)
            {
                filename = adapterAction;
            }
        }
        ServletOutputStream out = resp.getOutputStream();
        if (responseXML != null)
        {
            responseXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+responseXML;
            resp.setContentType("text/xml");
            resp.setContentLength(responseXML.length());
            resp.setStatus(HttpServletResponse.SC_OK);
            out.print(responseXML);
        } else if (stream != null)
        {
            // return the file or bytes as an octet-stream
            resp.setContentType("application/octet-stream");
            if (filename != null)
            {
                resp.setHeader("Content-Disposition", "attachment;filename="+filename);
            }
            if (contentlen > -1)
            {
                resp.setContentLength(contentlen);
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            // Copies in 1 KB chunks until read returns -1; the stream is closed and the temporary
            // file deleted only after the full copy.
            byte[] buffer = new byte[1024];
            int c;
            while ((c = stream.read(buffer)) >= 0)
            {
                out.write(buffer, 0, c);
            }
            stream.close();
            if (tempFile != null)
            {
                tempFile.delete();
            }
        } else if (blob != null)
        {
            // return the byte[] as an octet-stream
            resp.setContentType("application/octet-stream");
            if (filename != null)
            {
                resp.setHeader("Content-Disposition", "attachment;filename="+filename);
            }
            resp.setContentLength(blob.length);
            resp.setStatus(HttpServletResponse.SC_OK);
            out.write(blob);
        }
        // Closing the output stream ends the response, so nothing more can be written to resp once
        // this method returns.
        out.close();
        resp.flushBuffer();
    }

    /**
     * Writes a reply of type "ticket" whose value is the id the client later sends back as the
     * "ticket" or "cancelTicket" parameter.
     */
    private static void returnTicket(String ticket, HttpServletResponse resp) throws IOException
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<response type=\"").append("ticket").append("\" ");
        xml.append("value=\"").append(ticket).append("\"/>\n");
        String response = xml.toString();
        ServletOutputStream out = resp.getOutputStream();
        resp.setContentType("text/xml");
        resp.setContentLength(response.length());
        resp.setStatus(HttpServletResponse.SC_OK);
        out.print(response);
        out.close();
        resp.flushBuffer();
    }

    /**
     * Writes a reply of type "inProgress" that carries the percentage as an attribute and the
     * status message as the element text.
     */
    private static void returnInProgress(int percentComplete, String statusMessage, HttpServletResponse resp) throws IOException
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<response type=\"").append("inProgress").append("\" ");
        xml.append("percentComplete=\"").append(percentComplete).append("\">\n");
        xml.append(statusMessage).append("\n");
        xml.append("</response>\n");
        String response = xml.toString();
        ServletOutputStream out = resp.getOutputStream();
        resp.setContentType("text/xml");
        resp.setContentLength(response.length());
        resp.setStatus(HttpServletResponse.SC_OK);
        out.print(response);
        out.close();
        resp.flushBuffer();
    }

    /**
     * Sends the throwable's message followed by its full stack trace as one error text; a null
     * message shows as the word "null".
     */
    private static void returnError(Throwable t, HttpServletResponse resp) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        t.printStackTrace(ps);
        ps.flush();
        returnError(t.getMessage()+"\n"+baos.toString(), resp);
    }

    /**
     * Error replies still use status 200, so clients tell success from failure only by the type
     * attribute; the text goes through XMLUtils.escapeTags before being embedded.
     */
    public static void returnError(String error, HttpServletResponse resp) throws IOException
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<response type=\"").append("error").append("\">\n");
        xml.append(XMLUtils.escapeTags(error)).append("\n");
        xml.append("</response>\n");
        String response = xml.toString();
        ServletOutputStream out = resp.getOutputStream();
        resp.setContentType("text/xml");
        resp.setContentLength(response.length());
        resp.setStatus(HttpServletResponse.SC_OK);
        out.print(response);
        out.close();
        resp.flushBuffer();
    }

    /**
     * Returns one checksum per path in the same order, with -1 at the index of any path that
     * cannot be read.
     */
    public static long[] getChecksums(String[] paths, ServletContext servletContext, Logger log)
    {
        long[] checksums = new long[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            long checksum = getChecksum(paths[i], servletContext, log);
            checksums[i] = checksum;
        }
        return checksums;
    }

    /**
     * Expands the path with PathUtils.virtualToRealPath, then reads it by one of three routes and
     * returns the value from FileUtils.generateChecksum. Returns -1 when the resource is missing
     * or reading fails.
     */
    public static long getChecksum(String path, ServletContext servletContext, Logger log)
    {
        long checksum = -1;
        path = PathUtils.virtualToRealPath(path, servletContext, log);
            
        if (path.startsWith("jndi:"))
        {
            // For "jndi:/localhost/app/css/a.css", searching from index 6 skips the slash after
            // "jndi:", so contextPath is "/app/css/a.css" and basePath, without its first segment,
            // is "/css/a.css"; getContext then finds the web application that serves contextPath.
            String contextPath = path.substring(path.indexOf("/", 6));
            String basePath = contextPath.substring(contextPath.indexOf("/", 1));
            ServletContext context = servletContext.getContext(contextPath);
            if (context != null)
            {
                try {
                    checksum = FileUtils.generateChecksum(context.getResourceAsStream(basePath));
                } catch (IOException e) {
                    log.error(e);
                }
            } else {
                log.error("Could not locate JNDI resource for checksumming: "+basePath);
            }
        } else if (path.startsWith("file:"))
        {
            try
            {
                // file: paths are opened as URLs.
                URL resource = new URL(path);
                InputStream in = resource.openStream();
                checksum = FileUtils.generateChecksum(new BufferedInputStream(in));
                in.close();
            } catch (IOException e) {
                log.error(e);
            }
        } else
        {
            // Any other path is read as a local file, and a missing file keeps the -1.
            File file = new File(path);
            if (file.exists())
            {
                try {
                    java.io.FileInputStream fis = new java.io.FileInputStream(file);
                    checksum = FileUtils.generateChecksum(new BufferedInputStream(fis));
                    fis.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        return checksum;
    }

    /**
     * Returns a local File for the path, or null. Paths starting with "%" are expanded by
     * PathUtils.virtualToRealPath and used directly, and "jndi:" paths are read from the matching
     * web application. Other paths are used as a local file if one exists, or are otherwise opened
     * as a URL. Stream sources are copied into a new uniquely named folder under the servlet temp
     * directory and marked for deletion when the JVM exits.
     */
    public static File getFile(String path, ServletContext sc, Logger log) throws Exception
    {
        File retval = null;
        InputStream is = null;
        if (path.startsWith("%"))
        {
            // expand the path to the real path
            path = PathUtils.virtualToRealPath(path,sc, log);
            log.debug("serving file " + path);
            retval = new File(path);
        } else if (path.startsWith("jndi:"))
        {
            // Same split as in getChecksum: contextPath starts after the host segment, and
            // basePath is contextPath without its first segment.
            String contextPath = path.substring(path.indexOf("/", 6));
            String basePath = contextPath.substring(contextPath.indexOf("/", 1));
            ServletContext context = sc != null ? sc.getContext(contextPath) : null;
            if (context == null)
            {
                throw new IOException("Could not locate JNDI resource: "+basePath);
            } else {
                is = context.getResourceAsStream(basePath);
            }
        } else {
            log.debug("Non-webapp file path " + path + ".");
            File file = new File(path);
            if (file.exists())
            {
                retval = file;
            } else {
                // open an inputstream to the path
                URL url = new URL(path);
                is = url.openStream();
                if (is == null)
                {
                    log.error("Null input stream. Can't find resource "+path);
                }
            }
        }
        if (is != null)
        {
            // write the inputstream to a uniquely named directory under the servlet temp directory
            File tmpDir = (File)sc.getAttribute("javax.servlet.context.tempdir");
            // When the container offers no writable temp directory, retval stays null and the
            // stream is not copied.
            if (tmpDir != null && tmpDir.canWrite())
            {
                File uidDir = new File(tmpDir, UniqueIDFactory.makeUID());
                uidDir.mkdir();
                retval = new File(uidDir, FileUtils.getFileName(path));
                FileUtils.streamToFile(is, retval);
                retval.deleteOnExit();
            }
        }
        // A path that expands or resolves to a nonexistent file yields null rather than a File.
        if (retval != null && !retval.exists())
        {
            retval = null;
        }
        return retval;
    }

    /**
     * Lists the folders and files under a web application path as AssetInfo and FileInfo nodes.
     * The first segment names the application and the rest is the folder inside it: "app/css"
     * gives contextPath "/app" and remainder "/css", while "/app" gives an empty remainder.
     * Unpacked applications are read from disk, and when getRealPath returns null the resources
     * are read through the context instead. The listing is returned as the children of a throwaway
     * folder node, so it is empty when the application or folder is not found.
     */
    public static List getWebappInfo(String path, boolean recurse, boolean adminNode, ServletContext servletContext, Logger log) throws Exception
    {
        if (!path.startsWith("/"))
        {
            path = "/"+path;
        }
        String remainder = "";        
        int remainderIdx = path.indexOf("/", 1);
        // A match above index 1 needs a non-empty first segment; with no further slash, everything
        // after the leading slash is the application name.
        if (remainderIdx > 1)
        {
            remainder = path.substring(remainderIdx);
        }
        String webappName = remainderIdx > 1 ? path.substring(1, remainderIdx) : path.substring(1);
        String contextPath = "/"+webappName;
        AssetInfo folderPAI = new AssetInfo();
        
        ServletContext context = servletContext.getContext(contextPath);
        if (context != null)
        {
            folderPAI.setType("folder");
            folderPAI.setTitle(webappName);
            // This token replaces the application root in every returned path.
            String token = "%webapp."+webappName+"%";
            String realPath = context.getRealPath(remainder);
            if (realPath != null)
            {
                File dir = new File(realPath);
                if (dir.exists())
                {
                    // On the disk route the token is registered only when the root itself is
                    // listed; listing a subfolder reuses whatever was registered earlier.
                    if (remainder.length() == 0)
                    {
                        PathUtils.setPathToken(token, dir);
                    }
                    attachWebappFileInfo(folderPAI, dir, token, recurse, adminNode, servletContext, log);
                } else {
                    log.warn("Webapp dir "+realPath+" not found.");
                }
            } else
            {
                // must be a JNDI location...use getResource instead
                String toplevel = context.getResource("/").toString();
                // Drops the last character of the root resource URL, normally its trailing slash,
                // before the URL is registered as the token's value.
                toplevel = toplevel.substring(0, toplevel.length()-1); 
                PathUtils.setPathToken(token, toplevel);
                attachWARFileInfo(folderPAI, remainder, token, recurse, adminNode, context, log);
            }
        } else
        {
            log.warn("Webapp not found for context path "+contextPath);
        }
        return folderPAI.getChildren();
    }

    /**
     * Adds one child per entry of webappDir, in File's natural path order through the TreeSet.
     * Directories named META-INF or .beamarker.dat are skipped. With recurse, a subfolder is added
     * only if it ends up with children; without recurse, every folder is added with no contents.
     * Files become FileInfo nodes whose path has the real prefix replaced by token.
     */
    public static void attachWebappFileInfo(AssetInfo pai, File webappDir, String token, boolean recurse, boolean adminNode, ServletContext servletContext, Logger log)
    {
        File[] files = webappDir.listFiles();
        Set<File> fileSet = new TreeSet<File>(Arrays.asList(files));
        Iterator<File> i = fileSet.iterator();
        while (i.hasNext())
        {
            File file = i.next();
            if (file.isDirectory())
            {
                if (!"META-INF".equals(file.getName()) && !(".beamarker.dat".equals(file.getName())))
                {
                    AssetInfo folder = new AssetInfo();
                    folder.setType("folder");
                    folder.setTitle(file.getName());
                    if (recurse)
                    {
                        attachWebappFileInfo(folder, file, token, true, adminNode, servletContext, log);
                        if (folder.getChildren().size() > 0)
                        {
                            pai.addChild(folder);
                        }
                    } else
                    {
                        pai.addChild(folder);
                    }
                }
            } else
            {
                FileInfo fi = new FileInfo();
                // replace the real path with the token
                fi.setPath(PathUtils.realToVirtualPath(file, token));
                fi.setLength(file.length());
                fi.setLastModified(file.lastModified());
                // A file is writable for the client only when the caller is an admin node and the
                // file is writable on disk.
                fi.setReadOnly(!adminNode || !file.canWrite());
                // Each checksum reads the whole file, so a recursive listing reads every file in
                // the tree.
                fi.setChecksum(getChecksum(file.getPath(), servletContext, log));
                pai.addChild(fi);
            }
        }
    }

    /**
     * Resource-based counterpart of attachWebappFileInfo for applications with no real path on
     * disk. getResourcePaths lists the direct children of parentPath, and directory entries end in
     * "/", so that suffix decides between folder and file. META-INF directories and .beamarker.dat
     * entries are skipped, and empty folders are dropped in the same way when recursing.
     */
    public static void attachWARFileInfo(AssetInfo pai, String parentPath, String token, boolean recurse, boolean adminNode, ServletContext context, Logger log)
    {
        if (parentPath == null || parentPath.length() == 0)
        {
            parentPath = "/";
        }
        Set<?> paths = context.getResourcePaths(parentPath);
        if (paths == null || paths.size() == 0)
        {
            log.warn("No webapp resource paths found for "+pai.getTitle());
            return;
        }
        // Copying into a TreeSet makes the children come out in sorted path order.
        paths = new TreeSet<Object>(paths);
        Iterator<?> i = paths.iterator();
        while (i.hasNext())
        {
            String path = (String)i.next();
            if (path.endsWith("META-INF/") || path.endsWith(".beamarker.dat"))
            {
                continue;
            }
            if (path.endsWith("/"))
            {
                // this is a directory
                AssetInfo folder = new AssetInfo();
                folder.setType("folder");
                // For "/css/" the trailing slash is cut so that FileUtils.getFileName can take the
                // last segment as the title.
                folder.setTitle(FileUtils.getFileName(path.substring(0, path.length()-1)));
                if (recurse)
                {
                    attachWARFileInfo(folder, path, token, true, adminNode, context, log);
                    if (folder.getChildren().size() > 0)
                    {
                        pai.addChild(folder);
                    }
                } else
                {
                    pai.addChild(folder);
                }
            } else
            {
                // If getResource fails, the raw resource path is kept as the URL and the checksum
                // stays -1.
                String url = path;
                long checksum = -1;
                try {
                    url = context.getResource(path).toString();
                    checksum = getChecksum(url, context, log);
                } catch(MalformedURLException mfe) {
                    log.error(mfe);
                } catch(IOException e) {
                    log.error(e);
                }   
                String virtualpath = PathUtils.realToVirtualPath(url, token);
                // -1 and the current time are passed in place of a length and a modification time,
                // which this route does not look up; the node is read-only unless adminNode is
                // set.
                FileInfo fi = new FileInfo(virtualpath, -1, new Date().getTime(), !adminNode, checksum);
                pai.addChild(fi);
            }
        }
    }
}

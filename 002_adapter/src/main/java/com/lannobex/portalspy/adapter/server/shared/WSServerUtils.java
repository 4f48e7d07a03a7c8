/*
 * Server-side helpers for a servlet that exposes an adapter's methods as web services, plus file
 * listing and checksumming for web applications. loadMethodCache fills a shared map from signature
 * keys to implementation methods. processMethod rebuilds such a key from a request's MethodInfo,
 * converts its string parameters and uploaded files into arguments, and invokes the method on the
 * adapter. A call that throws LongRunningRequestException is started in the background and stored
 * under a new ticket in a shared map, which processTicket later polls or cancels. processResponse
 * writes an ordinary result as XML or as a binary stream; the remaining methods resolve, checksum
 * and list files from expanded webapp directories or from WAR resources.
 */
package com.lannobex.portalspy.adapter.server.shared;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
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

/**
 * Holds no state of its own apart from the shared date format; the method cache and the
 * long-running request map are owned by the caller and passed into each call.
 */
public class WSServerUtils {
	
	/**
	 * Load a cache mapping method keys (the method name followed by
	 * "+"-separated parameter type names) to the implementing methods.
	 */
	public static void loadMethodCache(Map methodCache, Class apiClass, Class implClass) throws Exception {
		// getMethods returns the public methods of the API type, including inherited ones, so each
		// of them must have a public counterpart on the implementation class.
		Method[] methods = apiClass.getMethods();
		
		for (int i=0;i<methods.length;i++) {
			String methodName = methods[i].getName();
			Class[] paramTypes = methods[i].getParameterTypes();
			
			// getMethod throws NoSuchMethodException rather than returning null, so an API method
			// that the implementation lacks stops the whole load with that exception.
			Method method = implClass.getMethod(methodName, paramTypes);
			
			if (method != null) {
				String methodKey = methodName;
				for (int pidx=0;pidx<paramTypes.length;pidx++) {
					// A parameter type not listed below keeps the name "missingType", so two
					// overloads that differ only in such types produce the same key and the later
					// one replaces the earlier in the cache.
					String paramTypeName = "missingType";
					if (String.class.equals(paramTypes[pidx])) {
						paramTypeName = "string";
					} else if (String[].class.equals(paramTypes[pidx])) {
						paramTypeName = "stringArray";
					} else if (UniquelyIdentifiable[].class.equals(paramTypes[pidx])) {
						paramTypeName = "uidArray";
					} else if (int.class.equals(paramTypes[pidx]) || Integer.class.equals(paramTypes[pidx])) {
						paramTypeName = "int";
					} else if (File.class.equals(paramTypes[pidx])) {
						paramTypeName = "file";
					} else if (Date.class.equals(paramTypes[pidx])) {
						paramTypeName = "date";
					} else if (byte[].class.equals(paramTypes[pidx]) || Byte[].class.equals(paramTypes[pidx])) {
						paramTypeName = "bytes";
					} else if (Boolean.class.equals(paramTypes[pidx]) || boolean.class.equals(paramTypes[pidx])) {
						paramTypeName = "boolean";
					}
					methodKey += "+" + paramTypeName;
				}
				// For example, find(String, int) is stored under "find+string+int", and a method
				// with no parameters under its bare name.
				methodCache.put(methodKey, method);
			}
		}
	}
	
	/** 
	* Process a servlet ticket request.
	*/
	public static Object processTicket(HttpServletRequest req, HttpServletResponse resp, Map longRunningRequests) 
	throws IOException 
	{
		Object retval = Boolean.FALSE;
		
		// When both parameters are present the cancel is handled first, and a successful cancel
		// skips the poll.
		String cancelTicket = req.getParameter("cancelTicket");
		String ticket = req.getParameter("ticket");
		
		if (cancelTicket != null) {
			LongRunningRequest lrr = (LongRunningRequest)longRunningRequests.get(cancelTicket);
			if (lrr != null) {
				longRunningRequests.remove(cancelTicket);
				if (lrr.isAlive()) {
					// interrupt only sets the thread's interrupt flag; the request stops only if
					// its own code checks for it.
					lrr.interrupt();
				}
				retval = Boolean.TRUE;
			}
		}
		
		// Boolean.FALSE here means neither ticket was found, and Boolean.TRUE means a cancel
		// succeeded or an in-progress response has already been written, so the caller must not
		// write another.
		if (retval == Boolean.FALSE && ticket != null) {
			LongRunningRequest lrr = (LongRunningRequest)longRunningRequests.get(ticket);
			if (lrr != null) {
				if (lrr.isAlive()) {
					returnInProgress(lrr.getPercentComplete(), lrr.getStatusMessage(), resp);
					retval = Boolean.TRUE;
				} else {
					// The entry is removed before its result is returned, so a finished result can
					// be fetched only once; a later poll with the same ticket finds nothing.
					longRunningRequests.remove(ticket);
					retval = lrr.getResult();
					if (retval == null) {
						// void.class marks a finished request with no result, so a null result is
						// not confused with an unknown ticket and processResponse writes a void
						// response.
						retval = void.class;
					}
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Process the given <code>MethodInfo</code> object and return the resulting value.
	 */
	public static Object processMethod(HttpServletResponse resp, MethodInfo mi, 
			Map methodCache, Map longRunningRequests, WSAdapter adapter) 
	throws IOException 
	{
		Object retval = null;
		
		String methodKey = mi.getMethodName();
		List paramTypes = mi.getParamTypes();
		LinkedList params = mi.getParams();
		LinkedList<File> files = mi.getFiles();
		Iterator paramIter = paramTypes.iterator();
		
		while (paramIter.hasNext()) {
			// The key uses the type names sent by the client, so they must match the names chosen
			// in loadMethodCache; types ["string","int"] for method "find" give "find+string+int".
			methodKey += "+" + (String)paramIter.next();
		}
		
		Method m = (Method)methodCache.get(methodKey);
		if (m == null) {
			returnError("Web service method " + mi.getMethodName() + " with specified signature not found.", resp);
			// A null return means the error response has already been written and the caller must
			// write nothing further.
			return null;
		}
		
		Object[] methodArgs = new Object[] {};
		
		List orderedArgs = new ArrayList();
		// Arguments are taken in the order of the type list: "bytes" and "file" consume the next
		// uploaded file, the other known types consume the next string parameter, and an unknown
		// type name consumes nothing and adds no argument. For types [string, file, int] with
		// params ["a","5"] and one file f, the arguments are ["a", f, 5].
		for (int index=0;index<paramTypes.size();index++) {
			String type = (String)paramTypes.get(index);
			if ("bytes".equals(type)) {
				File f = files.removeFirst();
				orderedArgs.add(FileUtils.fileToBytes(f));
			} else if ("file".equals(type)) {
				orderedArgs.add(files.removeFirst());
			}  else if ("stringArray".equals(type)) {
				String arg = (String)params.removeFirst();
				String[] array = null;
				if (arg != null && !arg.equals("null")) {
					List strlist = new ArrayList();
					// Elements are separated by "|||" and the -1 limit keeps trailing empty
					// elements, so "a|||b|||" gives ["a","b",""]; an empty string gives no tokens
					// and therefore a null array, as does the literal "null".
					String[] tokens = arg.length() > 0 ? arg.split("\\|\\|\\|", -1) : new String[0];
					for (int t = 0; t < tokens.length; t++) {
						strlist.add(tokens[t]);
					}
					if (strlist.size() > 0) {
						array = (String[])strlist.toArray(new String[strlist.size()]);
					}
				}
				orderedArgs.add(array);
			} else if ("date".equals(type)) {
				String dateArg = (String)params.removeFirst();
				Date d = null;
				try {
					if (dateArg != null && dateArg.length() > 0 && !dateArg.equals("null")) {
						// DateFormat instances are not thread-safe and DATE_FORMAT is shared by
						// all requests, so parsing is serialized on it.
						synchronized (DATE_FORMAT) {
							d = DATE_FORMAT.parse(dateArg);
						}
					}
				} catch (ParseException pe) {} //ignore, null date
				orderedArgs.add(d);
				
			} else if ("int".equals(type)) {	
				String intArg = (String)params.removeFirst();
				// new Integer throws NumberFormatException for non-numeric text; this happens
				// before the invoke try block, so the exception leaves processMethod instead of
				// becoming an error response.
				orderedArgs.add(intArg != null && !intArg.equals("null") ? new Integer(intArg) : null);
			} else if ("boolean".equals(type)) {
				String boolArg = (String)params.removeFirst();
				// Boolean.valueOf yields true only for "true" in any letter case; any other text
				// except "null" becomes false.
				orderedArgs.add(boolArg != null && !boolArg.equals("null") ? Boolean.valueOf(boolArg) : null);
			} else if ("string".equals(type)) {
				String stringArg = (String)params.removeFirst();
				// The literal text "null" stands for a null argument here as in the other
				// string-based types.
				orderedArgs.add((stringArg != null) && !stringArg.equals("null") ? stringArg : null);
			} else if ("uidArray".equals(type)) {
				String uidArg = (String)params.removeFirst();
				UniquelyIdentifiable[] uids = null;
				if (uidArg != null && !uidArg.equals("null")) {
					List uidlist = new ArrayList();
					// The argument is a "+"-separated list of "uid|type" pairs, so
					// "a1|page+b2|image" gives two UID objects; StringTokenizer skips empty
					// pieces, and a pair without "|" throws NoSuchElementException from the second
					// nextToken.
					StringTokenizer st = new StringTokenizer(uidArg, "+");
					while (st.hasMoreTokens()) {
						String t = st.nextToken();	
						StringTokenizer st2 = new StringTokenizer(t, "|");
						uidlist.add(new UID(st2.nextToken(), st2.nextToken()));
					}
					
					if (uidlist.size() > 0) {
						uids = (UniquelyIdentifiable[])uidlist.toArray(new UniquelyIdentifiable[uidlist.size()]);
					}
				}
				orderedArgs.add(uids);
			}
		}
		
		// If no argument was built but the method takes parameters, one null is passed for each so
		// invoke receives the right count; a method cached as "foo+missingType" is called with a
		// single null.
		if (orderedArgs.size() > 0) {
			methodArgs = orderedArgs.toArray(new Object[orderedArgs.size()]);
		} else if (m.getParameterTypes().length > 0) {
			for (int index=0;index<m.getParameterTypes().length;index++) {
				orderedArgs.add(null);
			}
			methodArgs = orderedArgs.toArray(new Object[orderedArgs.size()]);
		}
		
		Throwable error = null;
		try {
			// The adapter must be an instance of the class whose methods were cached; otherwise
			// invoke throws IllegalArgumentException, which the Throwable branch turns into an
			// error response.
			retval = m.invoke(adapter, methodArgs);
			
		} catch (InvocationTargetException ite) {
			// The adapter method signals a long-running call by throwing this exception, which
			// carries the request to run in the background.
			if (ite.getCause() instanceof LongRunningRequestException) {
				
				LongRunningRequestException lrre = (LongRunningRequestException)ite.getCause();
				LongRunningRequest lrr = lrre.getLongRunningRequest();
				
				String newticket = UniqueIDFactory.makeUID();
				
				// The request is stored before it is started, so a poll with the new ticket can
				// find it as soon as the client receives the ticket.
				longRunningRequests.put(newticket, lrr);
				lrr.start();
				
				returnTicket(newticket, resp);
				return null;
			}
			error = ite.getCause();
		} catch (Throwable t) {
			error = t;
		}
		
		if (error != null) {
			returnError(error, resp);
			return null;
		}
		
		// A null result is returned as void.class, the same marker processTicket uses, so
		// processResponse always receives a non-null value.
		return retval == null ? void.class : retval;
	}
	
	/**
	 * Send the given return value to the servlet response, as XML for
	 * void, int and boolean values and as a binary stream otherwise.
	 */
	public static void processResponse(HttpServletRequest req, HttpServletResponse resp, Object retval) throws IOException {
		
		// retval must not be null, since getClass would then throw; processMethod and
		// processTicket pass void.class in its place.
		Class rettype = retval == void.class ? void.class : retval.getClass();
		
		String responseXML = null;
		
		byte[] blob = null;
		
		InputStream stream = null;
		int contentlen = -1;
		
		File tempFile = null;
		
		String filename = null;
		
		if (void.class.equals(rettype)) {
			responseXML = "<response type=\"void\"/>\n";
		} else if (Integer.class.equals(rettype) || int.class.equals(rettype)) {
			responseXML = "<response type=\"int\" value=\"" + retval + "\"/>\n";
		} else if (Boolean.class.equals(rettype) || boolean.class.equals(rettype)) {
			responseXML = "<response type=\"boolean\" value=\"" + retval + "\"/>\n";
		} else if (File.class.equals(rettype)) {
			
			// The file is streamed with its own name in Content-Disposition and its length as the
			// content length.
			File f = (File)retval;
			contentlen = (int)f.length();
			filename = f.getName();
			
			stream = new FileInputStream(f);
			
		} else if (InputStream.class.isAssignableFrom(rettype)) {
			// An InputStream result has no known length, so Content-Length is left unset and no
			// file name is set unless the AdapterAction header supplies one.
			stream = (InputStream)retval;
		} else {
			// Any other object is serialized to a temporary file so its size is known before
			// streaming; the file is deleted once it has been sent.
			tempFile = File.createTempFile("siterise", null);
			
			SerializationUtils.serializeToFile(retval, tempFile);
			
			contentlen = (int)tempFile.length();
			filename = tempFile.getName();
			
			stream = new FileInputStream(tempFile);
		}
		
		String adapterAction = req.getHeader("AdapterAction");
		
		if (adapterAction != null) {
			// The request's AdapterAction header is echoed back and also used as the download name
			// when the result supplied none.
			resp.setHeader("AdapterAction", adapterAction);
			
			if (filename == null) {
				filename = adapterAction;
			}
			
		}
		
		ServletOutputStream out = resp.getOutputStream();
		
		if (responseXML != null) {
			// The XML prolog is prepended only at this point, so the content length below covers
			// the whole document.
			responseXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + responseXML;
			resp.setContentType("text/xml");
			resp.setContentLength(responseXML.length());
			resp.setStatus(HttpServletResponse.SC_OK);
			out.print(responseXML);
			
		} else if (stream != null) {
			resp.setContentType("application/octet-stream");
			if (filename != null) {
				resp.setHeader("Content-Disposition", "attachment;filename=" + filename);
			}
			if (contentlen > -1) {
				resp.setContentLength(contentlen);
			}
			resp.setStatus(HttpServletResponse.SC_OK);
			int c = 0;
			byte[] buffer = new byte[1024];
			// Copies in 1 KiB chunks until read returns -1 at end of stream.
			while ((c = stream.read(buffer)) >= 0) {
				out.write(buffer, 0, c);
			}
			stream.close();
			
			if (tempFile != null) {
				// Only the serialization branch sets tempFile, so a file returned by the adapter
				// itself is never deleted here.
				tempFile.delete();
			}
			
		} else if (blob != null) {
			resp.setContentType("application/octet-stream");
			if (filename != null) {
				resp.setHeader("Content-Disposition", "attachment;filename=" + filename);
			}
			resp.setContentLength(blob.length);
			resp.setStatus(HttpServletResponse.SC_OK);
			out.write(blob);
		}
		
		out.close();
		// Closing the output stream and flushing the buffer completes the response, so nothing may
		// be written to it afterwards.
		resp.flushBuffer();
	}
	
	
	/**
	 * Return a "ticket" response to the client.
	 */
	private static void returnTicket(String ticket, HttpServletResponse resp) throws IOException {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The client polls with this value in the "ticket" parameter, or cancels with it in
		// "cancelTicket", both handled by processTicket.
		xml.append("<response type=\"").append("ticket").append("\" value=\"").append(ticket).append("\"/>\n");
		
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
	 * Return a "inProgress" response to the client.
	 */
	private static void returnInProgress(int percentComplete, String statusMessage, HttpServletResponse resp) throws IOException {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<response type=\"").append("inProgress").append("\" percentComplete=\"");
		// percentComplete and statusMessage come from the running request's getters, as read by
		// processTicket.
		xml.append(percentComplete).append("\">\n");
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
	 * Return an "error" response to the client describing the given problem.
	 */
	private static void returnError(Throwable t, HttpServletResponse resp) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		// The stack trace is captured into memory so it can be sent to the client after the
		// message; a throwable with no message starts the text with "null".
		t.printStackTrace(ps);
		ps.flush();
		returnError(t.getMessage() + "\n" + baos.toString(), resp);
	}
	
	/**
	 * Return an "error" response to the client describing the given problem.
	 */
	public static void returnError(String error, HttpServletResponse resp) throws IOException {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<response type=\"").append("error").append("\">\n");
		// escapeTags is applied to the message, which may include a stack trace, before it is
		// embedded in the XML element.
		xml.append(XMLUtils.escapeTags(error)).append("\n");
		xml.append("</response>\n");
		
		String response = xml.toString();
		
		ServletOutputStream out = resp.getOutputStream();
		resp.setContentType("text/xml");
		resp.setContentLength(response.length());
		// Errors are sent with status 200 like every other response; the client tells them apart
		// by the type attribute.
		resp.setStatus(HttpServletResponse.SC_OK);
		out.print(response);
		out.close();
		resp.flushBuffer();
	}
	
	/**
	 * Compute the checksums of the local files described by a list
	 * of relative and/or absolute paths.  Webapp file paths are 
	 * prefixed with "%" for resolution by the <code>"virtualToRealPath"</code> 
	 * method; all other paths are treated as absolute.
	 *  
	 * @param paths the array of file paths for which checksums
	 * should be generated.
	 * 
	 * @return an array containing checksums in the same element
	 * as the given paths.
	 */
	public static long[] getChecksums(String[] paths, ServletContext servletContext, Logger log) {
		// The result has the same length and order as paths, with -1 for each file that could not
		// be read.
		long[] checksums = new long[paths.length];
		
		for (int i=0;i<paths.length;i++) {
			long checksum = getChecksum(paths[i], servletContext, log);
			checksums[i] = checksum;
		}
		
		return checksums;
	}
	
	/**
	 * Generate a checksum for a single local file, or -1 if it cannot be read.
	 */
	public static long getChecksum(String path, ServletContext servletContext, Logger log) {
		long checksum = -1;
		
		// Resolve virtual webapp paths to real ones
		path = PathUtils.virtualToRealPath(path, servletContext, log);
		
		// For "jndi:/host/app/x.jsp", indexOf("/", 6) finds the slash after the host, giving
		// contextPath "/app/x.jsp" and basePath "/x.jsp"; getContext matches the URI to the
		// context whose path is its longest prefix, here "/app".
		if (path.startsWith("jndi:")) {
			
			String contextPath = path.substring(path.indexOf("/", 6));
			String basePath = contextPath.substring(contextPath.indexOf("/", 1));
			ServletContext context = servletContext.getContext(contextPath);
			
			if (context != null) {
				try {
					checksum = FileUtils.generateChecksum(context.getResourceAsStream(basePath));
				} catch (IOException e) {
					log.error(e);
				}
			} else {
				log.error("Could not locate JNDI resource for checksumming: " + basePath);
			}
		} else if (path.startsWith("file:")) {
			try {
				// "file:" URLs are read through URL.openStream rather than as a File.
				URL resource = new URL(path);
				InputStream in = resource.openStream();
				checksum = FileUtils.generateChecksum(new BufferedInputStream(in));
				in.close();
			} catch (IOException e) {
				log.error(e);
			}
		} else {
			File file = new File(path);
			// A plain path that does not exist leaves the checksum at -1 without logging.
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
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
	 * Retrieve a <code>File</code> object from the webapp represented
	 * by <code>ServletContext</code>.  Unpacking of the resource 
	 * to a web application temporary directory (<code>javax.servlet.context.tempdir</code>) 
	 * will be performed as necessary.
	 * 
	 * @param path a virtual webapp path (prefixed with "%"), a JNDI
	 * resource path, a local file path or a URL
	 * 
	 * @return the <code>File</code> object if found, otherwise 
	 * <code>null</code> if the corresponding webapp resource
	 * cannot be found.
	 */
	public static File getFile(String path, ServletContext localRoot, 
			Logger log) throws Exception {
		
		File retval = null;
		InputStream is = null;
		
		if (path.startsWith("%")) {
			
			path = PathUtils.virtualToRealPath(path, localRoot, log);
			
			log.debug("serving file " + path);
			// Virtual paths are resolved in place and not copied; the existence check at the end
			// turns a missing file into null.
			retval = new File(path);
			
		} else if (path.startsWith("jndi:")) {
			
			// The same host-skipping parse as in getChecksum splits the JNDI path into a
			// context-matching URI and a resource path within that context.
			String contextPath = path.substring(path.indexOf("/", 6));
			String basePath = contextPath.substring(contextPath.indexOf("/", 1));
			ServletContext context = localRoot != null ? localRoot.getContext(contextPath) : null;
			
			if (context != null) {
				is = context.getResourceAsStream(basePath);
			} else {
				throw new IOException("Could not locate JNDI resource: " + basePath);
			}
			
		} else {
			log.debug("Non-webapp file path " + path + ".");
			
			File file = new File(path);
			if (file.exists()) {
				retval = file;
			} else {
				// A path that is neither an existing file nor a valid URL makes new URL throw
				// MalformedURLException, which propagates to the caller.
				URL url = new URL(path);
				is = url.openStream();
				
				if (is == null) {
					log.error("Null input stream. Can't find resource " + path);
				}
			}
		}
		
		if (is != null) {
			// A stream is copied into a freshly named subdirectory of the webapp temp directory,
			// so equal file names from different calls do not overwrite each other; without a
			// writable temp directory retval stays null.
			File tmpDir = (File)localRoot.getAttribute("javax.servlet.context.tempdir");
			
			if (tmpDir != null && tmpDir.canWrite()) {
				//add in temp directory
				File uidDir = new File(tmpDir, UniqueIDFactory.makeUID());
				uidDir.mkdir();
				
				retval = new File(uidDir, FileUtils.getFileName(path));
				
				FileUtils.streamToFile(is, retval);
				
				// deleteOnExit removes the copied file only when the JVM exits.
				retval.deleteOnExit();
			}
		}
		
		// Guarantees that callers receive either an existing file or null.
		if (retval != null && !retval.exists()) {
			retval = null;
		}
		
		return retval;
	}
	
	/**
	 * Return webapp file info for the hierarchy rooted by the given path.
	 */
	public static List getWebappInfo(String path, boolean recurse, boolean adminNode,
			ServletContext servletContext, Logger log) throws Exception
	{
		
		// "app/css/x" becomes "/app/css/x", giving webappName "app", contextPath "/app" and
		// remainder "/css/x"; "app" alone gives an empty remainder, which lists the webapp root.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		
		String remainder = "";
		int remainderIdx = path.indexOf("/", 1);
		if (remainderIdx > 1) {
			remainder = path.substring(remainderIdx);
		}
		
		String webappName = remainderIdx > 1 ? path.substring(1, remainderIdx) : path.substring(1);
		String contextPath = "/" + webappName;
		
		AssetInfo folderPAI = new AssetInfo();
		
		ServletContext context = servletContext.getContext(contextPath);
		if (context != null) {
			folderPAI.setType("folder");
			folderPAI.setTitle(webappName);
			
			// The token names the webapp root so file paths can be turned into virtual paths such
			// as those resolved by getFile and getChecksum.
			String token = "%webapp." + webappName + "%";
			
			String realPath = context.getRealPath(remainder);
			
			// getRealPath returns null when the webapp cannot be mapped to a directory, as for an
			// unexpanded WAR, so listing then goes through resource paths.
			if (realPath != null) {
				File dir = new File(realPath);
				if (dir.exists()) {
					if (remainder.length() == 0) {
						// The token is registered only when the webapp root itself is listed.
						PathUtils.setPathToken(token, dir);
					}
					attachWebappFileInfo(folderPAI, dir, token, recurse, adminNode, servletContext, log);
				} else {
					log.warn("Webapp dir " + realPath + " not found.");
				}
			} else {
				//webapp war
				String toplevel = context.getResource("/").toString();
				// Drops the trailing "/" of the root resource URL before registering it as the
				// token's target.
				toplevel = toplevel.substring(0, toplevel.length()-1);
				
				PathUtils.setPathToken(token, toplevel);
				
				attachWARFileInfo(folderPAI, remainder, token, recurse, adminNode, context, log);
			}
		} else {
			log.warn("Webapp not found for context path " + contextPath);
		}
		
		// Returns the children of the synthetic folder node rather than the node itself; if the
		// webapp is not found nothing has been added to it.
		return folderPAI.getChildren();
	}
	
	/**
	 * Attach webapp file info for the hierarchy rooted by the
	 * the given directory.
	 */
	public static void attachWebappFileInfo(AssetInfo pai, File webappDir, String token, 
			boolean recurse, boolean adminNode, ServletContext servletContext, Logger log) {
		
		File[] files = webappDir.listFiles();
		// A TreeSet orders the entries by path name, so listings come out sorted and stable.
		Set fileSet = new TreeSet(Arrays.asList(files));
		Iterator fileIter = fileSet.iterator();
		
		while (fileIter.hasNext()) {
			File file = (File)fileIter.next();		
			
			if (file.isDirectory()) {
				// META-INF directories and entries named ".beamarker.dat" are left out of the
				// listing.
				if (!"META-INF".equals(file.getName()) && !".beamarker.dat".equals(file.getName())) {
					AssetInfo folder = new AssetInfo();
					folder.setType("folder");
					folder.setTitle(file.getName());
					
					// When recursing, a folder with nothing listed beneath it is dropped; without
					// recursion every folder is added with no children.
					if (recurse) {
						attachWebappFileInfo(folder, file, token, true, adminNode, servletContext, log);
						if (folder.getChildren().size() > 0) {
							pai.addChild(folder);
						}
					} else {
						pai.addChild(folder);
					}
				}
			} else {
				FileInfo fi = new FileInfo();
				fi.setPath(PathUtils.realToVirtualPath(file, token));
				fi.setLength(file.length());
				fi.setLastModified(file.lastModified());
				// A file is writable by the client only on an admin node and only if the process
				// can write it.
				fi.setReadOnly(!adminNode || !file.canWrite());
				// The checksum is read through getChecksum, so an unreadable file is listed with
				// -1.
				fi.setChecksum(getChecksum(file.getPath(), servletContext, log));
				
				pai.addChild(fi);
			}
		}
	}
	
	
	/**
	 * Attach webapp file info for the hierarchy rooted by the
	 * the given parent path.
	 */
	public static void attachWARFileInfo(AssetInfo pai, String parentPath, String token, 
			boolean recurse, boolean adminNode, ServletContext context, Logger log) {
		
		if (parentPath == null || parentPath.length() == 0) {
			parentPath = "/";
		}
		
		// getResourcePaths lists one directory level, with subdirectory entries ending in "/".
		Set paths = context.getResourcePaths(parentPath);
		
		if (paths == null || paths.size() == 0) {
			log.warn("No webapp resource paths found for " + pai.getTitle());
		} else {
			// Copied into a TreeSet so entries are processed in sorted order.
			paths = new TreeSet(paths);
			
			Iterator pathIter = paths.iterator();
			
			while (pathIter.hasNext()) {
				String path = (String)pathIter.next();
				
				if (path.endsWith("META-INF/") || path.endsWith(".beamarker.dat")) {
					//ignore
				} else if (path.endsWith("/")) {
					
					AssetInfo folder = new AssetInfo();
					folder.setType("folder");
					// The trailing slash is stripped before the last name segment is taken as the
					// folder title.
					folder.setTitle(FileUtils.getFileName(path.substring(0, path.length()-1)));
					
					if (recurse) {
						attachWARFileInfo(folder, path, token, true, adminNode, context, log);
						if (folder.getChildren().size() > 0) {
							pai.addChild(folder);
						}
					} else {
						pai.addChild(folder);
					}
				} else {
					
					String url = path;
					long checksum = -1;
					
					try {
						// The resource URL is checksummed through the webapp's own context, so a
						// "jndi:" URL takes getChecksum's JNDI branch; on failure the virtual path
						// is built from the bare resource path and the checksum stays -1.
						url = context.getResource(path).toString();
						checksum = getChecksum(url, context, log);
					} catch (MalformedURLException mfe) {
						log.error(mfe);
					} catch (IOException e) {
						log.error(e);
					}	
					
					String virtualpath = PathUtils.realToVirtualPath(url, token);
					// Unlike the directory walk, no size or timestamp is read from the WAR entry;
					// -1 and the current time are passed instead, and the entry is read-only
					// unless this is an admin node.
					FileInfo fi = new FileInfo(virtualpath, -1, new Date().getTime(), !adminNode, checksum);
					
					pai.addChild(fi);
				}
			}
		}
	}
	
	/**
	 * Shared by all requests and used only inside a synchronized block on itself in processMethod.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
			DateFormat.SHORT, Locale.US);
	
	/**
	 * Plain holder for one "uid|type" pair parsed from a uidArray argument, with the uid first and
	 * the type second.
	 */
	private static class UID implements UniquelyIdentifiable { 
		private String uid;
		private String type;
		
		private UID(String uid, String type) {
			this.uid = uid;
			this.type = type;
		}
		
		public String getUID() {
			return uid;
		}
		public String getType() {
			return type;
		}
		
	};
}

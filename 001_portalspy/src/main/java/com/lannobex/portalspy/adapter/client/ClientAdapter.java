/*
 * Client side of a request/response web service. Each call is looked up as a reflected method on
 * the runtime adapter class. Its arguments are flattened into string fields and temp-file parts
 * and sent as one HTTP POST to the connection's service URL. The XML or binary reply becomes the
 * return value, or an InProgressException when the server is still working and hands back a
 * ticket. RetryHandler re-sends such calls every two seconds, and the stored ticket links the
 * follow-up requests of one method until a final reply arrives. The method cache is static and
 * shared by every subclass.
 */
package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.browser.Connection;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.framework.DirUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public abstract class ClientAdapter implements WSAdapter {
	private static final Log LOG = LogFactory.getLog(ClientAdapter.class);
	/**
	 * Upper bound on scheduled retries; at RETRY_DELAY seconds apart, 200 retries wait at least
	 * 400 seconds before giving up.
	 */
	private static final int MAX_RETRIES        = 200;
	private static final int RETRY_DELAY        = 2;
	
	/**
	 * Shared formatter for date arguments; DateFormat is not thread-safe, so flattenParameters
	 * locks on it while formatting.
	 */
	protected static final DateFormat DATE_FORMAT      = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
	
	/**
	 * Keys are the method name plus each parameter's boxed class name, joined by '+'. For example
	 * getWebappInfo(String, boolean) is stored as
	 * getWebappInfo+java.lang.String+java.lang.Boolean, so the runtime classes of the arguments
	 * can find it.
	 */
	protected static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<String, Method>();
	
	/**
	 * Ticket the server handed out for a method whose work runs asynchronously; it is sent with
	 * the next call of that method and removed once a final reply arrives. Kept per instance,
	 * unlike the method cache.
	 */
	protected Map<Method, String> openTickets = new ConcurrentHashMap<Method, String>();
	protected SAXBuilder xmlBuilder = new SAXBuilder();
	protected Connection connection;
	
	{
		// refuse DTDs so server responses cannot pull in external entities
		xmlBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	}
	
	/**
	 * Makes a web service call during construction and keeps calling while the server reports work
	 * in progress; read the result with getRetval afterwards.
	 */
	protected class RetryHandler<V> {
		private V retval;
		
		@SuppressWarnings("unchecked")
		protected RetryHandler(final String methodName, final Object[] args) throws RemoteException {
			try {
				// The first call runs at once on the caller's thread; only an InProgressException
				// (a ticket or progress reply) switches to delayed retries.
				retval = (V)invokeWebService(methodName, args);
			} catch (InProgressException ipe) {	
				// A fresh single-thread scheduler per handler; each exit path below shuts it down
				// so its thread does not linger.
				final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				Callable<V> call = new Callable<V>() {
					public V call() throws Exception {
						return (V)invokeWebService(methodName, args);
					}
				};
				
				// keep retrying until either a valid value comes back or the max retries count is exceeded
				int count = 0;
				boolean done = false;
				// count++ < MAX_RETRIES lets count run from 1 to 200, so at most 200 retries run,
				// each scheduled RETRY_DELAY seconds after the previous one finished.
				while (!done && count++ < MAX_RETRIES) {
					LOG.debug("attempting retry #" + count + " for " + methodName);
					ScheduledFuture<V> future = scheduler.schedule(call, RETRY_DELAY, TimeUnit.SECONDS);
					try {
						// get wraps the call's exception in an ExecutionException, hence the check
						// on getCause below.
						retval = future.get();
						done = true;
					} catch (Exception e) {
						// Another in-progress reply just loops to the next retry; any other
						// failure ends the retries at once.
						if (!(e.getCause() instanceof InProgressException)) {
							LOG.warn(e);
							scheduler.shutdown();
							throw new RemoteException("Retry of " + methodName + " failed.", e);
						}
					}
				}
				scheduler.shutdown();
				if (!done) throw new RemoteException("Retries exhausted for " + methodName);
			} catch (Exception e) {
				LOG.error(e);
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				throw new RemoteException("RetryHandler failed. " + e.getClass().getName() + ": " + sw.toString());
			}
		}
		
		protected V getRetval() {
			return retval;
		}
	}
	
	/**
	 * Builds the method cache from this class's own public methods.
	 */
	protected ClientAdapter() {
		this(null);
	}
	
	@SuppressWarnings("unchecked")
	protected ClientAdapter(Class apiClass) {
		// The cache is static, so it is filled only while empty; later instances, even of other
		// subclasses, reuse its entries.
		if (METHOD_CACHE.size() == 0) {
			if (apiClass == null) apiClass = getClass();
			try {
				LOG.debug("loading client adapter method cache");
				Method[] methods = apiClass.getMethods();
				for (int i = 0; i < methods.length; i++) {
					String methodName = methods[i].getName();
					Class[] paramTypes = methods[i].getParameterTypes();
					// Each API method is resolved on the runtime class, so the cached Method is
					// the implementation whose return type invokeWebService later inspects.
					Method method = getClass().getMethod(methodName, paramTypes);
					if (method != null) {
						String methodKey = methodName;
						for (int j = 0; j < paramTypes.length; j++) {
							Class paramType = paramTypes[j];
							// Primitive int and boolean and byte[] are stored under boxed names,
							// because findMethod builds keys from args[i].getClass(), which never
							// yields a primitive class.
							if (int.class.equals(paramType)) paramType = Integer.class;
							else if (boolean.class.equals(paramType)) paramType = Boolean.class;
							else if (byte[].class.equals(paramType)) paramType = Byte[].class;
							methodKey += "+" + paramType.getName();
						}
						METHOD_CACHE.put(methodKey, method);
					} else {
						LOG.warn("Method " + methodName +" not found on client adapter!");
					}
				}
			} catch (Exception e) {
				// Errors are only logged, so construction goes on with whatever entries were
				// cached before the failure.
				LOG.error(e);
			}
		}
	}
	
	/**
	 * Resolves a call by the runtime classes of its arguments. For example, getLogPage with two
	 * Integer args gives the key getLogPage+java.lang.Integer+java.lang.Integer.
	 */
	protected Method findMethod(String methodName, Object[] args) {
		String methodKey = methodName;
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// Arguments must be non-null here, since their classes form the key.
				methodKey += "+" + args[i].getClass().getName();
			}
		}
		
		Method retval = METHOD_CACHE.get(methodKey);
		// On a cache miss, the classes are turned back into int, boolean and byte[] and searched
		// among methods declared directly on the runtime class. A hit is cached under the boxed
		// key for next time; otherwise null is returned.
		if (retval == null) {
			Class[] paramTypes = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				paramTypes[i] = args[i].getClass();
				if (Integer.class.equals(paramTypes[i]))            paramTypes[i] = int.class;
				else if (Boolean.class.equals(paramTypes[i]))       paramTypes[i] = boolean.class;
				else if (Byte[].class.equals(paramTypes[i]))        paramTypes[i] = byte[].class;
			}
			
			try {
				retval = (Method)getClass().getDeclaredMethod(methodName, paramTypes);
				if (retval != null) METHOD_CACHE.put(methodKey, retval);
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		return retval;
	}
	
	/**
	 * Fills three output lists in step: args and argTypes gain one entry per string-like
	 * parameter, while byte[] and File parameters add only a type and a blob. For example, {a, 5,
	 * bytes} gives args [a, 5], argTypes [string, int, bytes] and one temp file.
	 */
	protected static void flattenParameters(List<String> argTypes, List<String> args, List<File> blobs, Object[] params) {
		if (params != null)
			for (Object param : params) {
				if (param == null) throw new NullPointerException("null parameters not supported");
				Class paramType = param.getClass();
				// Types are matched by exact class, so subclasses and unlisted types are skipped
				// without adding anything.
				if (String.class.equals(paramType))               { // string object
					args.add((String)param);
					argTypes.add("string");
				} else if (Date.class.equals(paramType))          { // date object
					synchronized (DATE_FORMAT) {
						args.add(DATE_FORMAT.format(param));
					}
					argTypes.add("date");
				} else if (Integer.class.equals(paramType))       { // integer object
					args.add(param.toString());
					argTypes.add("int");
				} else if (Boolean.class.equals(paramType))       { // boolean object
					args.add(param.toString());
					argTypes.add("boolean");
				} else if (UniquelyIdentifiable[].class.equals(paramType)) { // array of uidable objects
					String uidArg = "";
					UniquelyIdentifiable[] uids = (UniquelyIdentifiable[])param;
					for (UniquelyIdentifiable uid : uids) {
						// Entries with a null UID or type are left out; two entries give
						// uid1|type1+uid2|type2.
						if (uid.getUID() != null && uid.getType() != null) uidArg += (uidArg.length() == 0 ? uid.getUID() + "|" + uid.getType() : "+" + uid.getUID() + "|" + uid.getType());
					}
					args.add(uidArg);
					argTypes.add("uidArray");
				} else if (String[].class.equals(paramType))      { // array of strings
					String strArArg = "";
					String[] array = (String[])param;
					for (String s : array) {
						// Joined with |||, so {x, y} becomes x|||y and an empty array becomes an
						// empty string.
						strArArg += strArArg.length() == 0 ? s : "|||" + s;
					}
					args.add(strArArg);
					argTypes.add("stringArray");
				} else if (byte[].class.equals(paramType))        { // byte array
					argTypes.add("bytes");
					// Byte arrays travel as multipart file parts; the temp file gets a unique name
					// and is deleted when the JVM exits.
					File tempBytes = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
					tempBytes.deleteOnExit();
					byte[] blob = (byte[]) param;
					try {
						FileUtils.bytesToFile(blob, tempBytes);
						blobs.add(tempBytes);
					} catch (IOException e) {
						LOG.error(e);
					}
				} else if (File.class.equals(paramType)) { // file
					argTypes.add("file");
					File file = (File) param;
					blobs.add(file);
				}
			}
	}
	
	protected String findOpenTicket(Method method) {
		return openTickets.get(method);
	}
	
	/**
	 * Sends one request and decodes the reply. An InProgressException means the server accepted
	 * the call but has not finished, which RetryHandler turns into delayed retries.
	 */
	protected Object invokeWebService(String methodName, Object[] args) throws RemoteException { // invoke the named method on the server's adapter web service
		// check that the method being invoked is not being invoked on the Event Dispatch Thread (but continue even if it is)
		if (SwingUtilities.isEventDispatchThread()) LOG.error("Web Service " + methodName + " invoked on Swing event dispatch thread!");
		
		Object retval = null;
		// Missing arguments become an empty array, so findMethod keys such calls by the method
		// name alone.
		if (args == null) args = new Object[0];
		
		Method m = findMethod(methodName, args);
		if (m == null)
			throw new NullPointerException("web service method not found");
		// An existing ticket for this method is sent along so the server can link the request to
		// work it already started.
		String ticket = findOpenTicket(m);
		
		HttpPost post = new HttpPost(connection.getWebServiceURL());
		post.addHeader("AdapterAction", "true"); // identifies this as an adapter request
		
		// generate parameter request strings
		List<String> argList = new ArrayList<String>();
		List<String> argTypeList = new ArrayList<String>();
		List<File> blobList = new ArrayList<File>();
		flattenParameters(argTypeList, argList, blobList, args);
		
		// configure the remote web service request, and use multipart encoding if necessary
		List<NameValuePair> argParams = new ArrayList<NameValuePair>();
		List<NameValuePair> argTypeParams = new ArrayList<NameValuePair>();
		List<FormBodyPart> fileParts = new ArrayList<FormBodyPart>();
		
		for (String param : argList)
			argParams.add(new BasicNameValuePair("args", param));
		for (String paramType : argTypeList)
			argTypeParams.add(new BasicNameValuePair("argTypes", paramType));
		for (File f : blobList)
			fileParts.add(new FormBodyPart(f.getName(), new FileBody(f)));
		
		// Without blobs the call is a URL-encoded form. Repeated args and argTypes fields keep the
		// parameter order, so the two lists can be paired by position.
		if (fileParts.size() == 0) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("method", methodName));
			if (ticket != null)
				nvps.add(new BasicNameValuePair("ticket", ticket));
			nvps.addAll(argParams);
			nvps.addAll(argTypeParams);
			try {
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (Exception e) {
				LOG.error(e);
				throw new RemoteException("Could not set webservice parameters.", e);
			}
		} else {
			// With blobs every field becomes a multipart part, each file part named after its
			// file.
			MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
			for (FormBodyPart part : fileParts) {
				mpEntity.addPart(part.getName(), part.getBody());
			}
			try {
				mpEntity.addPart("method", new StringBody(methodName));
				if (ticket != null)
					mpEntity.addPart("ticket", new StringBody(ticket));
				for (NameValuePair pair : argParams)
					mpEntity.addPart(pair.getName(), new StringBody(pair.getValue()));
				for (NameValuePair pair : argTypeParams)
					mpEntity.addPart(pair.getName(), new StringBody(pair.getValue()));
			} catch (UnsupportedEncodingException uee) {
				LOG.error(uee);
				throw new RemoteException("Could not set webservice parameters. Unsupported encoding.", uee);
			}
			post.setEntity(mpEntity.build());
		}
		
		// process the response and prepare the response object
		BasicManagedEntity me = null;
		try {
			HttpResponse resp = connection.getHttpClient().execute(post);
			
			HttpEntity respEntity = resp.getEntity();
			if (respEntity instanceof BasicManagedEntity) {
				me = (BasicManagedEntity)respEntity;
			}
			// Any status but 200 fails before the body is read.
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new RemoteException("Bad server response: " + resp.getStatusLine());
			
			Header contentType = resp.getFirstHeader("Content-Type");
			if (contentType != null) {
				// Only the media type of the first header element is compared, and by substring.
				String contentTypeName = contentType.getElements()[0].getName();
				if (contentTypeName.contains("text/xml")) {
					
					String content = FileUtils.streamToString(respEntity.getContent());
					
					Element xmlRoot;
					
					try {
						xmlRoot = xmlBuilder.build(new StringReader(content)).getRootElement();
					} catch (Exception e) {
						LOG.debug("Failed to parse xml response for content: " + content);
						throw e;
					}
					
					String responseType = xmlRoot.getAttributeValue("type");
					
					// A ticket reply stores the ticket under this method and throws, so
					// RetryHandler's next attempt sends it back.
					if ("ticket".equals(responseType)) { // open a ticket and indicate that the web service is handling the work in a separate thread
						
						String responseTicket = xmlRoot.getAttributeValue("value");
						openTickets.put(m, responseTicket);
						throw new InProgressException();
					} else if ("inProgress".equals(responseType)) { // the web service is working on it and is updating the ticket, but this call has already been made
						
						String percentCompleteVal = xmlRoot.getAttributeValue("percentComplete");
						// Stays -1 when the attribute is missing or is not an integer.
						int percentComplete = -1;
						if (percentCompleteVal != null) {
							try {
								percentComplete = Integer.parseInt(percentCompleteVal);
							} catch (Exception e) {}
						}
						String message = xmlRoot.getText(); // get the text inside the XML element
						
						throw new InProgressException(message, percentComplete);
					}
									
					// Any other reply type is final for the ticket, so the ticket is dropped
					// before the value is decoded.
					if (ticket != null) { // an open ticket was closed in the makeup of this request
						openTickets.remove(m);
					}

					// Only int, boolean and error are decoded here; other types leave the result
					// null.
					if ("int".equals(responseType)) { // parse integer response
						retval = Integer.valueOf(xmlRoot.getAttributeValue("value"));
					} else if ("boolean".equals(responseType)) { // parse boolean response
						retval = Boolean.valueOf(xmlRoot.getAttributeValue("value"));
					} else if ("error".equals(responseType)) { // error response
						String errorText = xmlRoot.getText();
						throw new RemoteException(errorText);
					}
				} else if (contentTypeName.contains("application/octet-stream")) {
					
					if (ticket != null) { // an open ticket was closed in the makeup of this request
						openTickets.remove(m);
					}
					
					// load the method on the client adapter to determine the class of content that is being requested (byte array or serializable object)
					Class retType = m.getReturnType();
					
					if (InputStream.class.isAssignableFrom(retType)) { // if the method is InputStream-beholden, return the input stream
						retval = respEntity.getContent();
						// The caller now owns the open stream; clearing me keeps the finally block
						// from releasing the connection while the stream is still being read.
						if (me != null) me = null;
					} else if (File.class.isAssignableFrom(retType)) { // if the method is File-beholden, return the file
						String filename = "file.tmp"; // default filename
						// check for a filename in the response
						Header contentDisp = resp.getFirstHeader("Content-Disposition");
						if (contentDisp != null)
							filename = new File(contentDisp.getElements()[0].getParameter(0).getValue()).getName();
						if (filename.length() == 0 || ".".equals(filename) || "..".equals(filename))
							filename = "file.tmp";
						
						// Each download gets its own unique subdirectory, so files with the same
						// name do not overwrite one another.
						File filedir = new File(DirUtils.getTempDir(), UniqueIDFactory.makeUID());
						filedir.mkdir();
						File tempFile = new File(filedir, filename);
						tempFile.deleteOnExit();
						FileUtils.streamToFile(respEntity.getContent(), tempFile);
						retval = tempFile;
					} else { // deserialize the object
						byte[] blob = EntityUtils.toByteArray(respEntity);
						// Any other return type is expected to be a serialized Java object in the
						// body.
						retval = SerializationUtils.deserialize(blob);
					}
				} else {
					if (ticket != null) { // an open ticket was closed in the makeup of this request
						openTickets.remove(m);
					}
					
					// An HTML page is logged and yields null; a missing Content-Type header also
					// yields null.
					if (contentTypeName.contains("text/html")) {
						String content = FileUtils.streamToString(respEntity.getContent());
						LOG.debug("Invalid non-adapter html response:");
						LOG.debug(content);
					} else throw new RemoteException("Unknown content-type: " + contentTypeName);
				}
			}
		} catch (RemoteException pe) {
			// RemoteException passes through unchanged, including InProgressException, which
			// extends it, so the retry logic can still recognise it; other exceptions are wrapped.
			throw pe;
		} catch (Exception e) {
			throw new RemoteException(e);
		} finally {
			// make sure the http connection is fully released if we open it
			if (me != null) {
				try {
					me.releaseConnection();
				} catch (IOException e) {
					LOG.warn("Problem releasing managed connection from PortalClientAdapter", e);
				}
			}
		}
		
		return retval;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map getConfigInfo() throws RemoteException {
		Map configInfo;
		try {
			// Like the wrappers below, this calls invokeWebService directly rather than through
			// RetryHandler, so an in-progress reply arrives here wrapped in a RemoteException.
			configInfo = (Map)invokeWebService("getConfigInfo", null);
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to retrieve config info.", e);
		}
		return configInfo;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getWebappInfo() throws Exception {
		List webappInfo;
		try {
			webappInfo = (List)invokeWebService("getWebappInfo", null);
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to retrieve webapp info.", e);
		}
		return webappInfo;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getWebappInfo(String path, boolean recurse) throws Exception {
		List portalAssets;
		try {
			// recurse is autoboxed to Boolean, matching the cache key built for a boolean
			// parameter.
			portalAssets = (List)invokeWebService("getWebappInfo", new Object[]{path, recurse});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to retrieve webapp info.", e);
		}
		
		return portalAssets;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getDependencyInfo() throws Exception {
		List dependencyInfo;
		try {
			dependencyInfo = (List)invokeWebService("getDependencyInfo", null);
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to retrieve dependency info.", e);
		}
		return dependencyInfo;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getDependencyInfo(String parentUID, boolean recurse) throws Exception {
		List dependencyInfo;
		try {
			dependencyInfo = (List)invokeWebService("getDependencyInfo", new Object[]{parentUID, recurse});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to retrieve dependency info.", e);
		}
		return dependencyInfo;
	}
	
	@Override
	public File getFile(String path) throws Exception {
		File file = null;
		try {
			// Because the resolved method returns File, invokeWebService saves the binary body to
			// a temp file.
			file = (File)invokeWebService("getFile", new Object[]{path});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to get file " + path, e);
		}
		return file;
	}
	
	@Override
	public String getLogPage(int page, int lines) throws RemoteException {
		String log = "";
		
		try {
			LOG.debug("Retrieving server log...");
			// An Integer array still resolves to getLogPage(int, int), because int parameters are
			// cached under Integer.
			log = (String)invokeWebService("getLogPage", new Integer[]{page, lines});
			LOG.debug("Retrieved server log.");
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to retrieve log.", e);
		}
		
		return log;
	}
	
	/**
	 * Server info fetched once and reused until getServerInfo(true) reloads it.
	 */
	private Map serverInfo;
	@Override
	@SuppressWarnings("unchecked")
	public Map getServerInfo() throws RemoteException {
		return getServerInfo(false);
	}
	
	@SuppressWarnings("unchecked")
	public Map getServerInfo(boolean forceRefresh) throws RemoteException { // open a new connection to the server and attempt to load portal info
		// If a reload fails, the previous value stays in place.
		if (forceRefresh || serverInfo == null) {
			try {
				serverInfo = (Map)invokeWebService("getServerInfo", null);
			} catch (Exception e) {
				LOG.error(e);
				throw new RemoteException("Failed to retrieve portal info.", e);
			}
		}
		return serverInfo;
	}
	
	@Override
	public String getTextFile(String path) throws RemoteException {
		String contents = "";
		try {
			contents = (String)invokeWebService("getTextFile", new Object[]{path});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to get text file " + path, e);
		}
		
		return contents;
	}
	
	@Override
	public void setTextFile(String path, String contents) throws RemoteException {
		try {
			invokeWebService("setTextFile", new Object[]{path, contents});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to set text file " + path, e);
		}
	}
	
	@Override
	public long[] getChecksums(String[] paths) throws RemoteException {
		try {
			// The path array is sent as one stringArray argument joined by |||.
			return (long[])invokeWebService("getChecksums", new Object[]{paths});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Could not retrieve checksums.", e);
		}
	}
	
	@Override
	public void executeScript(String path) throws RemoteException {
		try {
			invokeWebService("executeScript", new Object[]{path});
		} catch (Exception e) {
			LOG.error(e);
			throw new RemoteException("Failed to execute script " + path, e);
		}
	}
}

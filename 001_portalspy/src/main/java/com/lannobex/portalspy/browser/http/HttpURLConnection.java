package com.lannobex.portalspy.browser.http;

import com.lannobex.portalspy.browser.Browser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.ProtocolException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.commons.io.IOUtils;

/**
 * The http(s) connection of the built-in browser. Every connection gets an index, so the browser can tell which
 * connection carried the page it is loading; while it records, the bodies of POSTs are handed to it. A URL whose
 * fragment is "&lt;browser index&gt;AdapterAction" is an adapter call: it is sent with the AdapterAction header.
 * Attachments (and binary adapter answers) are kept in a temporary file, which can be fetched by URL afterwards.
 * The exchange itself is made with HttpClient; cookies come from and go to the default CookieHandler.
 */
public class HttpURLConnection extends java.net.HttpURLConnection {

	private static final Log LOG = LogFactory.getLog(HttpURLConnection.class);
	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static final int MAX_REDIRECTS = 20;
	private static final int MAX_REMEMBERED = 50;
	private static final String ADAPTER_ACTION = "AdapterAction";

	/** status code and downloaded file of the latest responses, by URL without fragment */
	private static final Map<String, Object[]> LAST_RESPONSES = Collections.synchronizedMap(new LinkedHashMap<String, Object[]>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
			return size() > MAX_REMEMBERED;
		}
	});

	private static CloseableHttpClient httpClient;

	private final int index;
	private ByteArrayOutputStream body;
	private CloseableHttpResponse response;
	private List<String[]> responseHeaders;
	private InputStream responseStream;

	public HttpURLConnection(URL url) {
		super(url);
		index = COUNTER.incrementAndGet();
	}

	/**
	 * @return the index the connection being opened now gets: the browser asks for it when a page starts loading,
	 *         before the page's connection is made
	 */
	public static int getCurrentConnectionIndex() {
		return COUNTER.get() + 1;
	}

	/**
	 * @return the status code of the latest response for the URL (fragment ignored), -1 if none is known
	 */
	public static int getLastResponseCode(String url) {
		Object[] last = LAST_RESPONSES.get(stripFragment(url));
		return last == null ? -1 : (Integer) last[0];
	}

	/**
	 * @return the file an attachment from the URL (fragment ignored) was saved to, null if there was none
	 */
	public static File getLastResponseFile(String url) {
		Object[] last = LAST_RESPONSES.get(stripFragment(url));
		return last == null ? null : (File) last[1];
	}

	private static String stripFragment(String url) {
		int idx = url.indexOf('#');
		return idx < 0 ? url : url.substring(0, idx);
	}

	private static synchronized CloseableHttpClient getClient() {
		if (httpClient == null) {
			httpClient = HttpClientBuilder.create().useSystemProperties()
					.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
					.setDefaultCredentialsProvider(new SystemDefaultCredentialsProvider())
					.disableCookieManagement().disableRedirectHandling().disableContentCompression()
					.build();
		}
		return httpClient;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public void connect() throws IOException {
		// the request is sent when its answer is first asked for, so that a body can still be written
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (!getDoOutput()) {
			throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		}
		if (response != null) {
			throw new ProtocolException("Cannot write output after reading input.");
		}
		if ("GET".equals(method)) {
			method = "POST";
		}
		if (body == null) {
			body = new ByteArrayOutputStream();
		}
		return body;
	}

	private synchronized void execute() throws IOException {
		if (response != null) {
			return;
		}
		Map<String, List<String>> requestHeaders = getRequestProperties();
		connected = true;
		String ref = url.getRef();
		byte[] content = body != null ? body.toByteArray() : null;
		String reqMethod = method;

		if (content != null && Browser.isRecording(index)) {
			Browser.putPostData(index, new String(content, StandardCharsets.UTF_8));
		}

		URL target = url;
		for (int redirects = 0;; redirects++) {
			URI uri = toURI(target);
			RequestBuilder rb = RequestBuilder.create(reqMethod).setUri(uri);
			for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
				String name = header.getKey();
				if (name == null || "Content-Length".equalsIgnoreCase(name) || "Host".equalsIgnoreCase(name)
						|| "Transfer-Encoding".equalsIgnoreCase(name)) {
					continue;
				}
				for (String value : header.getValue()) {
					rb.addHeader(name, value);
				}
			}
			if (ref != null && ref.endsWith(ADAPTER_ACTION)) {
				rb.setHeader(ADAPTER_ACTION, "true");
			}
			CookieHandler cookies = CookieHandler.getDefault();
			if (cookies != null) {
				for (Map.Entry<String, List<String>> cookie : cookies.get(uri, requestHeaders).entrySet()) {
					for (String value : cookie.getValue()) {
						rb.addHeader(cookie.getKey(), value);
					}
				}
			}
			if (content != null) {
				rb.setEntity(new ByteArrayEntity(content));
			}

			response = getClient().execute(rb.build());
			responseCode = response.getStatusLine().getStatusCode();
			responseMessage = response.getStatusLine().getReasonPhrase();
			responseHeaders = new ArrayList<String[]>();
			responseHeaders.add(new String[] {null, response.getStatusLine().toString()});
			Map<String, List<String>> headerMap = new LinkedHashMap<String, List<String>>();
			for (Header h : response.getAllHeaders()) {
				responseHeaders.add(new String[] {h.getName(), h.getValue()});
				headerMap.computeIfAbsent(h.getName(), k -> new ArrayList<String>()).add(h.getValue());
			}
			if (cookies != null) {
				cookies.put(uri, headerMap);
			}

			Header location = response.getFirstHeader("Location");
			boolean redirect = (responseCode >= 301 && responseCode <= 303) || responseCode == 307 || responseCode == 308;
			if (!getInstanceFollowRedirects() || !redirect || location == null || redirects >= MAX_REDIRECTS) {
				break;
			}
			response.close();
			response = null;
			target = new URL(target, location.getValue());
			url = target;
			if (responseCode == 303 || ((responseCode == 301 || responseCode == 302) && !"HEAD".equals(reqMethod))) {
				reqMethod = "GET";
				content = null;
			}
		}

		HttpEntity entity = response.getEntity();
		InputStream in = entity != null ? entity.getContent() : null;
		File file = null;
		String disposition = getHeaderField("Content-Disposition");
		String type = getHeaderField("Content-Type");
		if (in != null && ((disposition != null && disposition.toLowerCase().contains("attachment"))
				|| (type != null && type.contains("application/octet-stream")))) {
			file = File.createTempFile("siterise", ".download");
			file.deleteOnExit();
			try (OutputStream out = new FileOutputStream(file)) {
				IOUtils.copy(in, out);
			}
			in.close();
			in = new FileInputStream(file);
		}
		responseStream = in;
		LAST_RESPONSES.put(stripFragment(url.toString()), new Object[] {responseCode, file});
		LOG.debug("connection " + index + ": " + reqMethod + " " + url + " -> " + responseCode);
	}

	private static URI toURI(URL u) throws IOException {
		try {
			return new URI(stripFragment(u.toString()));
		} catch (URISyntaxException use) {
			try {
				return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
			} catch (URISyntaxException use2) {
				throw new IOException(use2);
			}
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		execute();
		if (responseCode >= 400) {
			throw new FileNotFoundException(url.toString() + " (" + responseCode + ")");
		}
		return responseStream != null ? responseStream : new java.io.ByteArrayInputStream(new byte[0]);
	}

	@Override
	public InputStream getErrorStream() {
		return response != null && responseCode >= 400 ? responseStream : null;
	}

	@Override
	public int getResponseCode() throws IOException {
		execute();
		return responseCode;
	}

	@Override
	public String getResponseMessage() throws IOException {
		execute();
		return responseMessage;
	}

	private List<String[]> headers() {
		try {
			execute();
		} catch (IOException ioe) {
			LOG.debug(ioe);
			return Collections.emptyList();
		}
		return responseHeaders;
	}

	@Override
	public String getHeaderField(String name) {
		String value = null;
		for (String[] h : headers()) {
			if (h[0] != null && h[0].equalsIgnoreCase(name)) {
				value = h[1];
			}
		}
		return value;
	}

	@Override
	public String getHeaderField(int n) {
		List<String[]> h = headers();
		return n >= 0 && n < h.size() ? h.get(n)[1] : null;
	}

	@Override
	public String getHeaderFieldKey(int n) {
		List<String[]> h = headers();
		return n >= 0 && n < h.size() ? h.get(n)[0] : null;
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (String[] h : headers()) {
			map.computeIfAbsent(h[0], k -> new ArrayList<String>()).add(h[1]);
		}
		return Collections.unmodifiableMap(map);
	}

	@Override
	public void disconnect() {
		if (response != null) {
			try {
				response.close();
			} catch (IOException ioe) {
				LOG.debug(ioe);
			}
		}
	}

	@Override
	public boolean usingProxy() {
		return false;
	}
}

package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.browser.http.HttpURLConnection;
import com.lannobex.portalspy.resource.PortalRecordedResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A browser without window, driven from code: a JavaFX WebEngine that replays the history recorded for a portal
 * (pages visited, forms posted) to get through a login that only a real browser can do, and then loads pages and
 * submits forms in that session. Every call blocks until the page is loaded; the engine itself is only touched
 * on the JavaFX thread. Forms carrying files (and adapter calls) are sent by URLConnection, which shares the
 * engine's cookies through the default CookieHandler.
 */
public class BrowserHeadless {

	private static final Log LOG = LogFactory.getLog(BrowserHeadless.class);
	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static final long LOAD_TIMEOUT = 120;
	private static final String ADAPTER_ACTION = "AdapterAction";

	private final int browserIndex;
	private final PortalRecordedResource prr;
	private final WebEngine engine;

	/**
	 * The outcome of a load or a submit.
	 */
	public static class Response {
		private final int code;
		private final Document document;
		private final String documentAsString;
		private final String innerText;
		private final File file;

		Response(int code, Document document, String documentAsString, String innerText, File file) {
			this.code = code;
			this.document = document;
			this.documentAsString = documentAsString;
			this.innerText = innerText;
			this.file = file;
		}

		/** @return the HTTP status (0 if the page could not be loaded) */
		public int getCode() {
			return code;
		}

		/** @return the loaded document (HTML or XML), null if the answer was not a document */
		public Document getDocument() {
			return document;
		}

		public String getDocumentAsString() {
			return documentAsString;
		}

		/** @return the text of the page as a reader sees it */
		public String getInnerText() {
			return innerText;
		}

		/** @return the file an attachment was saved to, null if the answer was not one */
		public File getFile() {
			return file;
		}

		@Override
		public String toString() {
			return code + " " + (documentAsString != null ? documentAsString : file);
		}
	}

	/**
	 * Creates the browser and replays the recorded history of the portal in it.
	 *
	 * @param prr    the recorded portal
	 * @param engine the engine to drive; null for one of its own
	 */
	public BrowserHeadless(PortalRecordedResource prr, WebEngine engine) {
		this(prr, engine, true);
	}

	private BrowserHeadless(PortalRecordedResource prr, WebEngine engine, boolean replay) {
		this.browserIndex = COUNTER.incrementAndGet();
		this.prr = prr;
		this.engine = engine != null ? engine : onFX(WebEngine::new);
		if (replay && prr != null) {
			replay();
		}
	}

	/**
	 * @return a new browser with an engine of its own, in the same session (cookies), without replaying
	 */
	public BrowserHeadless fork() {
		return new BrowserHeadless(prr, null, false);
	}

	/**
	 * @return the number of this browser, unique in this client
	 */
	public int getBrowserIndex() {
		return browserIndex;
	}

	private void replay() {
		List<String> history = prr.getHistory();
		Map<Integer, Map<String, String>> postData = prr.getPostData();
		for (int i = 0; i < history.size(); i++) {
			Map<String, String> post = postData.get(i);
			Response r = post != null ? postInEngine(history.get(i), post) : loadURLAndWait(history.get(i));
			LOG.debug("replayed step " + i + ": " + history.get(i) + " -> " + r.getCode());
		}
	}

	public Response loadURLAndWait(String url) {
		return loadAndWait(() -> engine.load(url));
	}

	/**
	 * Waits for the load that the page started (e.g. through a click) and returns its outcome.
	 */
	public Response waitReady() {
		long until = System.currentTimeMillis() + 2000L;
		while (!isLoading() && System.currentTimeMillis() < until) {
			sleep(50);
		}
		until = System.currentTimeMillis() + LOAD_TIMEOUT * 1000L;
		while (isLoading() && System.currentTimeMillis() < until) {
			sleep(100);
		}
		return onFX(this::currentResponse);
	}

	public Response submitForm(String url, List<File> files) {
		return submitForm(url, Collections.<String, List<String>> emptyMap(), files);
	}

	/**
	 * Posts a multipart form (text fields and files) in this browser's session.
	 * A URL whose fragment ends in "AdapterAction" is an adapter call and is sent with that header.
	 */
	public Response submitForm(String url, Map<String, List<String>> params, List<File> files) {
		MultipartEntityBuilder mpb = MultipartEntityBuilder.create();
		mpb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (Map.Entry<String, List<String>> param : params.entrySet()) {
			for (String value : param.getValue()) {
				mpb.addTextBody(param.getKey(), value, ContentType.create("text/plain", StandardCharsets.UTF_8));
			}
		}
		if (files != null) {
			for (File f : files) {
				mpb.addBinaryBody(f.getName(), f);
			}
		}
		HttpEntity entity = mpb.build();

		try {
			URL u = new URL(url);
			URLConnection uc = u.openConnection();
			java.net.HttpURLConnection con = (java.net.HttpURLConnection) uc;
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", entity.getContentType().getValue());
			con.setRequestProperty("User-Agent", WebClient.getUserAgent());
			if (u.getRef() != null && u.getRef().endsWith(ADAPTER_ACTION)) {
				con.setRequestProperty(ADAPTER_ACTION, "true");
			}
			try (OutputStream out = con.getOutputStream()) {
				entity.writeTo(out);
			}
			return readResponse(con);
		} catch (IOException ioe) {
			LOG.error("Could not submit form to " + url, ioe);
			return new Response(0, null, null, ioe.toString(), null);
		}
	}

	private static Response readResponse(java.net.HttpURLConnection con) throws IOException {
		int code = con.getResponseCode();
		String type = con.getContentType() != null ? con.getContentType() : "";
		String disposition = con.getHeaderField("Content-Disposition");
		InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
		if (in == null) {
			return new Response(code, null, "", "", null);
		}
		try {
			if (type.contains("application/octet-stream") || (disposition != null && disposition.contains("attachment"))) {
				String name = "download.tmp";
				int idx = disposition != null ? disposition.indexOf("filename=") : -1;
				if (idx >= 0) {
					name = new File(disposition.substring(idx + 9).replace("\"", "").trim()).getName();
				}
				File dir = File.createTempFile("siterise", ".dir");
				dir.delete();
				dir.mkdir();
				dir.deleteOnExit();
				File file = new File(dir, name);
				file.deleteOnExit();
				try (OutputStream out = new FileOutputStream(file)) {
					IOUtils.copy(in, out);
				}
				return new Response(code, null, null, null, file);
			}
			String text = IOUtils.toString(in, charset(type));
			Document doc = null;
			if (type.contains("xml")) {
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
				} catch (Exception e) {
					LOG.warn("Unparseable XML answer: " + e);
				}
			}
			String innerText = type.contains("html") ? text.replaceAll("(?s)<script.*?</script>|<[^>]*>", "").trim() : text.trim();
			return new Response(code, doc, text, innerText, null);
		} finally {
			in.close();
		}
	}

	private static String charset(String contentType) {
		int idx = contentType.toLowerCase().indexOf("charset=");
		return idx < 0 ? "UTF-8" : contentType.substring(idx + 8).replace("\"", "").split(";")[0].trim();
	}

	/** posts a recorded form in the engine, so that the page it leads to is the engine's */
	private Response postInEngine(String url, Map<String, String> params) {
		StringBuilder js = new StringBuilder("(function(){var f=document.createElement('form');f.method='POST';f.action=")
				.append(jsString(url)).append(';');
		for (Map.Entry<String, String> param : params.entrySet()) {
			js.append("var i=document.createElement('input');i.type='hidden';i.name=").append(jsString(param.getKey()))
					.append(";i.value=").append(jsString(param.getValue())).append(";f.appendChild(i);");
		}
		js.append("(document.body||document.documentElement).appendChild(f);f.submit();})()");
		if (onFX(() -> engine.getDocument() == null)) {
			loadAndWait(() -> engine.loadContent("<html><body></body></html>"));
		}
		return loadAndWait(() -> engine.executeScript(js.toString()));
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder("'");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '\'' || c == '\\' || c < 0x20 || c == '<' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	private boolean isLoading() {
		return onFX(() -> {
			Worker.State s = engine.getLoadWorker().getState();
			return s == Worker.State.RUNNING || s == Worker.State.SCHEDULED;
		});
	}

	private Response loadAndWait(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		ChangeListener<Worker.State> listener = (obs, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
				done.countDown();
			}
		};
		onFX(() -> {
			engine.getLoadWorker().stateProperty().addListener(listener);
			action.run();
			return null;
		});
		try {
			if (!done.await(LOAD_TIMEOUT, TimeUnit.SECONDS)) {
				LOG.warn("Page load timed out after " + LOAD_TIMEOUT + " s");
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		return onFX(() -> {
			engine.getLoadWorker().stateProperty().removeListener(listener);
			return currentResponse();
		});
	}

	/** the response of the engine's current page; on the FX thread */
	private Response currentResponse() {
		Document doc = engine.getDocument();
		String location = engine.getLocation();
		int code = location != null ? HttpURLConnection.getLastResponseCode(location) : -1;
		if (code < 0) {
			code = engine.getLoadWorker().getState() == Worker.State.SUCCEEDED ? 200 : 0;
		}
		String docString = null;
		String innerText = null;
		File file = location != null ? HttpURLConnection.getLastResponseFile(location) : null;
		if (doc != null) {
			Object serialized = engine.executeScript("new XMLSerializer().serializeToString(document)");
			docString = serialized != null ? serialized.toString() : null;
			Object text = engine.executeScript("document.body ? document.body.innerText : document.documentElement.textContent");
			innerText = text != null ? text.toString().trim() : "";
		}
		return new Response(code, doc, docString, innerText, file);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/** runs the task on the JavaFX thread (starting JavaFX if needed) and waits for its result */
	private static <T> T onFX(Callable<T> task) {
		FutureTask<T> ft = new FutureTask<T>(task);
		if (Platform.isFxApplicationThread()) {
			ft.run();
		} else {
			try {
				Platform.runLater(ft);
			} catch (IllegalStateException notStarted) {
				try {
					Platform.startup(ft);
				} catch (IllegalStateException started) {
					Platform.runLater(ft);
				}
				Platform.setImplicitExit(false);
			}
		}
		try {
			return ft.get(LOAD_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("JavaFX task failed", e);
		}
	}
}

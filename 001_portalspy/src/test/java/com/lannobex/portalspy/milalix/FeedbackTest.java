package com.lannobex.portalspy.milalix;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lannobex.portalspy.framework.PatchUtils;
import com.lannobex.portalspy.ui.MessagePane;
import com.sun.net.httpserver.HttpServer;

/** Feedback and the update check reach the vendor's addresses, here set to a receiver on localhost. */
public class FeedbackTest {

	private static HttpServer server;
	private static final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

	@BeforeClass
	public static void receiver() throws Exception {
		PreferencesTest.home();
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/feedback.php", ex -> {
			received.add(read(ex.getRequestBody()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.createContext("/latest.txt", ex -> {
			byte[] body = "99.0\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("siterise.feedbackURL", base + "/feedback.php");
		System.setProperty(PatchUtils.UPDATE_URL_PROP, base + "/latest.txt");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		System.clearProperty("siterise.feedbackURL");
		System.clearProperty(PatchUtils.UPDATE_URL_PROP);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** Waits for the message dialog, closes it and returns its message. */
	private static String dialogMessage() throws Exception {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(100);
			String[] msg = { null };
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						msg[0] = String.valueOf(pane.getMessage());
						w.dispose();
					}
				}
			});
			if (msg[0] != null) {
				return msg[0];
			}
		}
		return "no dialog";
	}

	@Test
	public void feedbackIsPostedWithTheLog() throws Exception {
		org.milalix.model.Context ctx = PreferencesTest.mainFrame();
		SwingUtilities.invokeAndWait(() -> {
			MessagePane logs = new MessagePane();
			logs.addTab("Siterise", new JScrollPane(new JTextPane())); // the client's own log, always the first tab
			ctx.setWidget("messagetabs", logs);
			Events.submitFeedback(new JFrame(), new JButton(), new JButton(), new JTextArea("Nice tool"));
		});
		String message = dialogMessage();
		String request = received.poll(1, TimeUnit.SECONDS);
		assertTrue(message + " " + request, request != null && request.contains("Nice tool") && request.contains("name=\"psLog\""));
		assertTrue(message, message.contains("Thank you for your feedback"));
	}

	@Test
	public void updateCheckTellsOfANewerBuild() throws Exception {
		PatchUtils.checkForUpdates(true);
		String message = dialogMessage();
		assertTrue(message, message.startsWith("Siterise 99.0 is available"));
	}
}

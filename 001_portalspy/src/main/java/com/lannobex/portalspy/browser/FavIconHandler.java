package com.lannobex.portalspy.browser;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the /favicon.ico of the sites the browser shows, once per site, in the background.
 * The icon handed out is blank until the image has arrived, then repaints itself with it.
 */
public class FavIconHandler {

	private static final Log LOG = LogFactory.getLog(FavIconHandler.class);
	private static final FavIconHandler INSTANCE = new FavIconHandler();
	private static final int SIZE = 16;

	private final Map<String, FavIcon> icons = new ConcurrentHashMap<String, FavIcon>();
	private final ExecutorService fetcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "FavIconFetcher");
		t.setDaemon(true);
		return t;
	});

	private FavIconHandler() {
	}

	public static FavIconHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * @param pageUrl the URL of a page
	 * @return the icon of the page's site (blank while loading or if the site has none), null for a URL without host
	 */
	public Icon fetchFavIcon(String pageUrl) {
		String site;
		try {
			URL u = new URL(pageUrl);
			if (u.getHost() == null || u.getHost().length() == 0) {
				return null;
			}
			site = u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
		} catch (Exception e) {
			return null;
		}
		return icons.computeIfAbsent(site, s -> {
			FavIcon icon = new FavIcon();
			fetcher.submit(() -> icon.setImage(load(s + "/favicon.ico")));
			return icon;
		});
	}

	private static Image load(String iconUrl) {
		try (CloseableHttpClient client = WebConnection.buildHttpClient();
				CloseableHttpResponse resp = client.execute(new HttpGet(iconUrl))) {
			if (resp.getStatusLine().getStatusCode() != 200 || resp.getEntity() == null) {
				return null;
			}
			byte[] data = EntityUtils.toByteArray(resp.getEntity());
			Image img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				img = readIco(data);
			}
			return img == null ? null : img.getScaledInstance(SIZE, SIZE, Image.SCALE_SMOOTH);
		} catch (Exception e) {
			LOG.debug("No favicon at " + iconUrl + ": " + e);
			return null;
		}
	}

	/** reads the first image of a Windows icon file: a PNG, or a 32 bit BMP */
	static BufferedImage readIco(byte[] data) throws Exception {
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 22 || bb.getShort(0) != 0 || bb.getShort(2) != 1) {
			return null;
		}
		int size = bb.getInt(14);
		int offset = bb.getInt(18);
		if (offset + size > data.length) {
			return null;
		}
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(data, offset, size));
		if (png != null) {
			return png;
		}
		int width = bb.getInt(offset + 4);
		int height = bb.getInt(offset + 8) / 2;
		int bpp = bb.getShort(offset + 14);
		if (bpp != 32 || width <= 0 || height <= 0) {
			return null;
		}
		int pixels = offset + bb.getInt(offset);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, height - 1 - y, bb.getInt(pixels + (y * width + x) * 4));
			}
		}
		return img;
	}

	private static class FavIcon implements Icon {
		private volatile Image image;
		private volatile Component paintedOn;

		void setImage(Image image) {
			this.image = image;
			Component c = paintedOn;
			if (image != null && c != null) {
				c.repaint();
			}
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			paintedOn = c;
			if (image != null) {
				g.drawImage(image, x, y, SIZE, SIZE, c);
			}
		}

		@Override
		public int getIconWidth() {
			return SIZE;
		}

		@Override
		public int getIconHeight() {
			return SIZE;
		}
	}
}

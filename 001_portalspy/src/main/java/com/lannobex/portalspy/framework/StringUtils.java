package com.lannobex.portalspy.framework;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class StringUtils {

	private static final Log LOG = LogFactory.getLog(StringUtils.class);

	/** Separates a frame title from its subtitle (SimpleInternalFrame.setSubtitle). */
	private static final String SUBTITLE_SEPARATOR = " : ";

	private static final String BASE36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final int SHORT_LENGTH = 10;

	/** @return the title without the subtitle that setSubtitle appended */
	public static String stripSubtitle(String title) {
		if (title == null) {
			return null;
		}
		int idx = title.indexOf(SUBTITLE_SEPARATOR);
		return idx < 0 ? title : title.substring(0, idx);
	}

	/** Decodes a password stored by older versions (Base64 of its UTF-8 bytes); null stays null. */
	public static String decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}

	public static String prettifyXML(Document doc) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(doc);
	}

	/** @return the XML indented, or the text unchanged when it is not well-formed XML */
	public static String prettifyXML(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setExpandEntities(false);
			return prettifyXML(builder.build(new StringReader(xml)));
		} catch (Exception e) {
			LOG.debug("Not prettified: " + e);
			return xml;
		}
	}

	/** @return the DOM document as XML text, null if there is none or it cannot be written */
	public static String xmlToString(org.w3c.dom.Document doc) {
		if (doc == null) {
			return null;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			LOG.error(e);
			return null;
		}
	}

	/**
	 * Derives a short serial from the text: the last 10 base-36 digits (upper case) of its SHA-256
	 * digest, followed, when <code>withCheckDigit</code>, by a check digit (Luhn mod 36) that finds
	 * a mistyped digit or two swapped neighbours.
	 */
	public static String shorten(String text, boolean withCheckDigit) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String retval = new BigInteger(1, digest).mod(BigInteger.valueOf(36).pow(SHORT_LENGTH)).toString(36).toUpperCase();
		while (retval.length() < SHORT_LENGTH) {
			retval = "0" + retval;
		}
		return withCheckDigit ? retval + checkDigit(retval) : retval;
	}

	private static char checkDigit(String digits) {
		int n = BASE36.length();
		int factor = 2;
		int sum = 0;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int addend = factor * BASE36.indexOf(digits.charAt(i));
			factor = factor == 2 ? 1 : 2;
			sum += addend / n + addend % n;
		}
		return BASE36.charAt((n - sum % n) % n);
	}
}

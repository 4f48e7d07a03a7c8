package com.lannobex.portalspy.adapter.shared.static015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class SharedTextTest {

    @Test
    public void portletInfoXmlKeepsMarkupInValues() throws Exception {
        PortletInfo pi = new PortletInfo();
        pi.setTitle("Q&A <beta> \"new\" 'x'");
        pi.setDescriptor(null);

        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(pi.toXML().getBytes(StandardCharsets.UTF_8))).getDocumentElement();

        assertEquals("Q&A <beta> \"new\" 'x'", e.getAttribute("title"));
        assertFalse(e.hasAttribute("descriptor"));
    }

    @Test
    public void propertiesTextReadsBackWithoutTimestamp() throws Exception {
        TreeMap<String, String> props = new TreeMap<String, String>();
        props.put("cache.Value", " 10 = ten: #1 \u00e9\u20ac\\");
        props.put("cache.DataType", "integer");
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        PropertiesSetUtils.storeAsProperties(first, props, "Property cache");

        Properties read = new Properties();
        read.load(new ByteArrayInputStream(first.toByteArray()));
        assertEquals(props, new TreeMap<Object, Object>(read));

        String text = new String(first.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("#Property cache\n"));
        assertEquals("no timestamp comment", 1, Arrays.stream(text.split("\n")).filter(l -> l.startsWith("#")).count());
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        PropertiesSetUtils.storeAsProperties(second, props, "Property cache");
        assertEquals(text, new String(second.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void textStreamsAreReadInTheirEncoding() throws Exception {
        String text = "Caf\u00e9 cr\u00e8me\nna\u00efve";
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        byte[] bom = new byte[utf8.length + 3];
        bom[0] = (byte) 0xEF; bom[1] = (byte) 0xBB; bom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);

        String expected = text.replace("\n", FileUtils.LINE_SEPARATOR);
        assertEquals(expected, FileUtils.streamToString(new ByteArrayInputStream(utf8)));
        assertEquals(expected, FileUtils.streamToString(new ByteArrayInputStream(bom)));
        assertEquals(expected, FileUtils.streamToString(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))));
    }

    @Test
    public void wholeStreamIsReadBeyondTheSniffedBytes() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            sb.append("ab");
        }
        sb.append("\u00e9");
        assertEquals(sb.toString(), FileUtils.streamToString(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))));
    }
}

package com.lannobex.portalspy.adapter.shared.static015;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class PropertiesSetUtils
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Writes the map in the text format of {@link java.util.Properties} (readable with Properties.load),
     * in the map's order, after a comment line. Unlike Properties.store there is no timestamp line,
     * so the same properties always give the same bytes (their checksum tells if they changed).
     * The output is ASCII: other characters are written as \\uXXXX escapes. Null values are left out.
     */
    public static void storeAsProperties(OutputStream os, Map props, String comment)
        throws IOException
    {
        StringBuilder sb = new StringBuilder();
        if (comment != null) {
            sb.append('#');
            for (int i = 0; i < comment.length(); i++) {
                char c = comment.charAt(i);
                if (c == '\r' || c == '\n') {
                    if (c == '\r' && i + 1 < comment.length() && comment.charAt(i + 1) == '\n') {
                        i++;
                    }
                    sb.append("\n#");
                } else if (c > 0x7e) {
                    appendUnicode(sb, c);
                } else {
                    sb.append(c);
                }
            }
            sb.append('\n');
        }
        for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            escape(sb, entry.getKey().toString(), true);
            sb.append('=');
            escape(sb, entry.getValue().toString(), false);
            sb.append('\n');
        }
        os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        os.flush();
    }

    private static void escape(StringBuilder sb, String s, boolean isKey)
    {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case ' ':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(' ');
                    break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                case '\\': case '=': case ':': case '#': case '!':
                    sb.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        appendUnicode(sb, c);
                    } else {
                        sb.append(c);
                    }
            }
        }
    }

    private static void appendUnicode(StringBuilder sb, char c)
    {
        sb.append("\\u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF])
            .append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
    }
}

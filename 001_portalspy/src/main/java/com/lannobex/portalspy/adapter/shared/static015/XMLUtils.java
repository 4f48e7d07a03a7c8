package com.lannobex.portalspy.adapter.shared.static015;

public class XMLUtils
{
    /**
     * Escapes text for XML or HTML element content and attribute values.
     * @return the escaped text, null for null
     */
    public static String escapeTags(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

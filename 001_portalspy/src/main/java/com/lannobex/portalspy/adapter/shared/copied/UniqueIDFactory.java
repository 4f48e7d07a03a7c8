package com.lannobex.portalspy.adapter.shared.copied;

import java.util.UUID;

/**
 * Unique ids for tickets, temporary directories, resources and the install cookie.
 */
public class UniqueIDFactory
{
    /**
     * @return a new random id: 32 lower-case hex digits (a version 4 UUID without dashes),
     *         safe as a file name, form parameter and token
     */
    public static String makeUID()
    {
        UUID uuid = UUID.randomUUID();
        return hex(uuid.getMostSignificantBits()) + hex(uuid.getLeastSignificantBits());
    }

    private static String hex(long bits)
    {
        String s = Long.toHexString(bits);
        return "0000000000000000".substring(s.length()) + s;
    }
}

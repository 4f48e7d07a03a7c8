package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import java.util.UUID;

/**
 * Makes unique ids for tickets, temporary directories and tokens: a random
 * UUID without separators, so it is also a safe file name.
 */
public class UniqueIDFactory {

    public static String makeUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

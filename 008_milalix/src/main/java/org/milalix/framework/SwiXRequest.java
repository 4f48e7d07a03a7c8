package org.milalix.framework;

/**
 * Requests pushed by a frame to its progress widgets, besides data binding.
 * Compared by identity.
 */
public final class SwiXRequest {

    public static final SwiXRequest INFO_TEXT = new SwiXRequest("INFO_TEXT");
    public static final SwiXRequest PROGRESS_MIN = new SwiXRequest("PROGRESS_MIN");
    public static final SwiXRequest PROGRESS_MAX = new SwiXRequest("PROGRESS_MAX");
    public static final SwiXRequest PROGRESS_VALUE = new SwiXRequest("PROGRESS_VALUE");

    private final String name;

    private SwiXRequest(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}

// Stand-in for Vignette WEM's com.vignette.cms.client.common.ObjectId (not the product): a string id with value equality.
package com.vignette.cms.client.common;

public class ObjectId {
    private final String id;

    public ObjectId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId && id.equals(((ObjectId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}

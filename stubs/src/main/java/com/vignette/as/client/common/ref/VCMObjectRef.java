// Stand-in for Vignette WEM's com.vignette.as.client.common.ref.VCMObjectRef (not the product): a reference by object id.
package com.vignette.as.client.common.ref;

import com.vignette.cms.client.common.ObjectId;

public class VCMObjectRef {
    private final ObjectId objectId;

    public VCMObjectRef(ObjectId objectId) {
        this.objectId = objectId;
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}

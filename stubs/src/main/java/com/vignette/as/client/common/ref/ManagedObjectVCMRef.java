// Stand-in for Vignette WEM's com.vignette.as.client.common.ref.ManagedObjectVCMRef (not the product): a reference to an in-memory managed object.
package com.vignette.as.client.common.ref;

import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.cms.client.common.ObjectId;

public class ManagedObjectVCMRef extends VCMObjectRef {

    public ManagedObjectVCMRef(ObjectId objectId) {
        super(objectId);
    }

    public ManagedObjectVCMRef(ManagedObject mo) {
        super(mo.getId());
    }

    /** the referenced object, or null when there is none with this id */
    public ManagedObject retrieveManagedObject() {
        return ManagedObject.findById(getObjectId());
    }
}

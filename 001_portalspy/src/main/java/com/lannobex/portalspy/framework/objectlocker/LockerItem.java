/*
 * Holds one locker entry as a GUID, a type string and the serialized bytes of its object. The
 * object is rebuilt from the bytes only when first requested, then cached in a transient field.
 * The bytes are the form that gets persisted, so changes made to the cached object stay out of
 * them until reserializeObject copies the object back into objectBytes. Callers that edit the
 * object must call it before storing the item.
 */
package com.lannobex.portalspy.framework.objectlocker;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for object stored in the object locker.
 */
public class LockerItem implements Serializable {

    private static final transient Log LOG = LogFactory.getLog(LockerItem.class);


    private static final long serialVersionUID = 1L;
    private byte[] objectBytes;
    /**
     * Transient, so a deserialized LockerItem starts with no cached object and rebuilds it from
     * objectBytes on demand.
     */
    private transient Object object = null;
    private String objectGuid;
    private String objectType;

    public LockerItem(String guid, String type, byte[] objectBytes) {
        this.objectBytes = objectBytes;
        this.objectGuid = guid;
        this.objectType = type;
    }

    public LockerItem(String guid, String type, Object serializeableObject) throws IOException {
        this.objectBytes = SerializationUtils.serialize(serializeableObject);
        this.objectGuid = guid;
        this.objectType = type;
    }

    public byte[] getObjectBytes() {
        return objectBytes;
    }

    /**
     * On an IO or class-loading failure the error is logged and null is returned; because the
     * cache is still null, the next call tries again.
     */
    public Object getObject() {
        if (object == null) {
            try {
                object = SerializationUtils.deserialize(objectBytes);
            } catch (IOException e) {
                LOG.error("Could not deserialize locker item: " + objectGuid, e);
            } catch (ClassNotFoundException e) {
                LOG.error("Class not found for locker item: " + objectGuid, e);
            }
        }

        return object;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public String getObjectType() {
        return objectType;
    }

    public void reserializeObject() {
        // Does nothing if getObject has not yet produced an object, which leaves objectBytes
        // unchanged; if serialization fails, the old bytes are kept.
        if (object != null) {
            //Serialize the object
            try {
                objectBytes = SerializationUtils.serialize(object);
            } catch (IOException e) {
                LOG.error("Could not reserialize object! ", e);
            }
        }
    }

    @Override
    public String toString() {
        return new StringBuilder(objectType).append(": ").append(objectGuid).toString();
    }
}

// Stand-in for Vignette WEM's com.vignette.as.client.javabean.ManagedObject (not the product): content items kept in memory with their references.
package com.vignette.as.client.javabean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vignette.as.client.common.ref.ManagedObjectVCMRef;
import com.vignette.cms.client.common.ObjectId;

public class ManagedObject {
    private static final Map<ObjectId, ManagedObject> OBJECTS = new ConcurrentHashMap<ObjectId, ManagedObject>();

    private final ObjectId id;
    private final String type;
    private final String name;
    private final List<ManagedObject> referred = new CopyOnWriteArrayList<ManagedObject>();
    private volatile long lastExpired;

    /** creates and registers an object, e.g. type "Site", "Channel" or "Content Instance" */
    public ManagedObject(String id, String type, String name) {
        this.id = new ObjectId(id);
        this.type = type;
        this.name = name;
        OBJECTS.put(this.id, this);
    }

    public static ManagedObject findById(ObjectId id) {
        return OBJECTS.get(id);
    }

    /** objects that no other object refers to, e.g. the sites */
    public static List<ManagedObject> getRootManagedObjects() {
        Set<ManagedObject> referredSomewhere = new HashSet<ManagedObject>();
        for (ManagedObject mo : OBJECTS.values()) {
            referredSomewhere.addAll(mo.referred);
        }
        List<ManagedObject> roots = new ArrayList<ManagedObject>(OBJECTS.values());
        roots.removeAll(referredSomewhere);
        return roots;
    }

    public static ManagedObjectVCMRef[] getReferredManagedObjects(ManagedObjectVCMRef ref) {
        ManagedObject mo = findById(ref.getObjectId());
        List<ManagedObjectVCMRef> refs = new ArrayList<ManagedObjectVCMRef>();
        if (mo != null) {
            for (ManagedObject r : mo.referred) {
                refs.add(new ManagedObjectVCMRef(r));
            }
        }
        return refs.toArray(new ManagedObjectVCMRef[refs.size()]);
    }

    public void refer(ManagedObject other) {
        referred.add(other);
    }

    public ObjectId getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** drops the object from the (stand-in) delivery cache: only the time is kept */
    public void expireFromCache() {
        lastExpired = System.currentTimeMillis();
    }

    public long getLastExpired() {
        return lastExpired;
    }

    @Override
    public String toString() {
        return type + " " + name + " [" + id + "]";
    }

    /** the result list of the finder methods */
    public static class PagingList<T> {
        private final List<T> items;

        public PagingList(List<T> items) {
            this.items = items;
        }

        public List<T> asList() {
            return items;
        }
    }
}

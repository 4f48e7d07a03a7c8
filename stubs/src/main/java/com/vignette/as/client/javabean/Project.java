// Stand-in for Vignette WEM's com.vignette.as.client.javabean.Project (not the product): a folder of managed objects and subprojects, kept in memory.
package com.vignette.as.client.javabean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vignette.as.client.common.RequestParameters;
import com.vignette.cms.client.common.ObjectId;

public class Project {
    private static final Map<ObjectId, Project> PROJECTS = new ConcurrentHashMap<ObjectId, Project>();

    private final Data data;
    private final Project parent;
    private final List<ManagedObject> managedObjects = new CopyOnWriteArrayList<ManagedObject>();
    private final List<Project> subprojects = new CopyOnWriteArrayList<Project>();

    /** creates and registers a project; parent null for a root project */
    public Project(String id, String name, Project parent) {
        this.parent = parent;
        data = new Data(new ObjectId(id), name, (parent != null ? parent.data.getProjectPath() : "") + "/" + name);
        if (parent != null) {
            parent.subprojects.add(this);
        }
        PROJECTS.put(data.getId(), this);
    }

    /** the project with this id, or null */
    public static Project findById(ObjectId id) {
        return PROJECTS.get(id);
    }

    public static ManagedObject.PagingList<Project> getRootProjects() {
        List<Project> roots = new ArrayList<Project>();
        for (Project p : PROJECTS.values()) {
            if (p.parent == null) {
                roots.add(p);
            }
        }
        return new ManagedObject.PagingList<Project>(roots);
    }

    public void add(ManagedObject mo) {
        managedObjects.add(mo);
    }

    public Data getProjectData() {
        return data;
    }

    public ManagedObject.PagingList<ManagedObject> getManagedObjects(RequestParameters params) {
        return new ManagedObject.PagingList<ManagedObject>(new ArrayList<ManagedObject>(managedObjects));
    }

    public ManagedObject.PagingList<Project> getSubprojects() {
        return new ManagedObject.PagingList<Project>(new ArrayList<Project>(subprojects));
    }

    /** the project's data bean */
    public static class Data {
        private final ObjectId id;
        private final String name;
        private final String projectPath;

        Data(ObjectId id, String name, String projectPath) {
            this.id = id;
            this.name = name;
            this.projectPath = projectPath;
        }

        public ObjectId getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getProjectPath() {
            return projectPath;
        }
    }
}

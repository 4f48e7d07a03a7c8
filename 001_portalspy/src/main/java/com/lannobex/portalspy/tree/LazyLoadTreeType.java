package com.lannobex.portalspy.tree;

/**
 * A TreeType whose children are loaded on demand, off the event thread
 * (see BaseTree.loadNodes). The loaded contents are added to the node by
 * the tree (BaseTree.lazyLoadComplete); load() marks the node loaded.
 *
 * @param <T> The type of the loaded contents
 */
@SuppressWarnings("serial")
public abstract class LazyLoadTreeType<T> extends TreeType {

    /** Whether the children are loaded */
    private volatile boolean loaded = false;

    /**
     * Constructor
     * @param label The label, or null for the label of the type
     * @param typeKey The type key
     */
    public LazyLoadTreeType(String label, String typeKey) {
        super(label, typeKey);
    }

    /**
     * Loads the contents of this node. Called off the event dispatch thread.
     * @return The contents, or null if loading failed
     */
    protected abstract T load();

    /**
     * Returns whether the children are loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Sets whether the children are loaded.
     * @param loaded The new loaded state
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Marks the node as not loaded, so that it is loaded again when next expanded.
     * The present children stay until the new contents replace them.
     */
    public void unload() {
        setLoaded(false);
    }

    /**
     * A node that is not loaded yet is never a leaf, so that it can be expanded.
     */
    @Override
    public boolean isLeaf() {
        return isLoaded() && super.isLeaf();
    }
}

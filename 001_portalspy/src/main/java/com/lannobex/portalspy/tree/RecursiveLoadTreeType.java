package com.lannobex.portalspy.tree;

/**
 * A LazyLoadTreeType that can also load all of its descendants at once.
 *
 * @param <T> The type of the loaded contents
 */
@SuppressWarnings("serial")
public abstract class RecursiveLoadTreeType<T> extends LazyLoadTreeType<T> {

    /**
     * Constructor
     * @param label The label, or null for the label of the type
     * @param typeKey The type key
     */
    public RecursiveLoadTreeType(String label, String typeKey) {
        super(label, typeKey);
    }

    /**
     * Loads the contents of this node.
     * @param recurse Whether to load all descendants too
     * @return The contents, or null if loading failed
     */
    protected abstract T load(boolean recurse);

    /** Loads this node's level only. */
    @Override
    protected T load() {
        return load(false);
    }
}

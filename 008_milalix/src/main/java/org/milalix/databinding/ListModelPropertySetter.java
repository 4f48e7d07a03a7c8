package org.milalix.databinding;

/**
 * Base of the setters that fill a list model.
 */
public abstract class ListModelPropertySetter extends AbstractPropertySetter {
}

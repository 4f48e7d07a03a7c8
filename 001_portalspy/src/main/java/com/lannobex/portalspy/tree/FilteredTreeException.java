package com.lannobex.portalspy.tree;

/**
 * A tree filter matched nothing.
 */
public class FilteredTreeException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilteredTreeException(String message) {
		super(message);
	}
}

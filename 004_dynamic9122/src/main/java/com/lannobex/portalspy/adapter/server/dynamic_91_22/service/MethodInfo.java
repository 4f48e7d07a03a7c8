package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Defines the set of information required to execute a method, including parameter types and parameter
 * values.
 */
public class MethodInfo {

	private String methodName;
	/**
	 * The default constructor leaves all three lists empty, never null.
	 */
	private List paramTypes = new ArrayList();
	private LinkedList params = new LinkedList();
	private LinkedList files = new LinkedList();

	public MethodInfo() {
	}

	/**
	 * Constructor
	 * 
	 * @param methodName
	 *            The method name to call
	 * @param paramTypes
	 *            List of classes representing the method parameter types
	 * @param params
	 *            List of objects representing the values of the method parameters
	 * @param files
	 *            Collection of file objects referenced by this request
	 */
	public MethodInfo(String methodName, List paramTypes, LinkedList params, LinkedList files) {
		super();

		this.methodName = methodName;
		// The given lists are stored by reference rather than copied, so later changes by the
		// caller show through the getters, and the setters behave the same way. Null arguments are
		// stored as null.
		this.paramTypes = paramTypes;
		this.params = params;
		this.files = files;
	}

	/**
	 * Obtain the method name
	 * 
	 * @return method name
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Obtain the list of classes representing the method parameter types
	 * 
	 * @return parameter type list
	 */
	public List getParamTypes() {
		return paramTypes;
	}

	/**
	 * Obtain the list of objects representing the values of the method parameters
	 * 
	 * @return parameter values
	 */
	public LinkedList getParams() {
		return params;
	}

	/**
	 * Obtain the collection of file objects referenced by this request
	 * 
	 * @return collection of <CODE>File</CODE> objects
	 */
	public LinkedList getFiles() {
		return files;
	}

	/**
	 * Sets the method name
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Sets the list of parameter type classes.
	 */
	public void setParamTypes(List paramTypes) {
		this.paramTypes = paramTypes;
	}

	/**
	 * Sets the list of parameters
	 */
	public void setParams(LinkedList params) {
		this.params = params;
	}

	/**
	 * Sets the file collection
	 */
	public void setFiles(LinkedList files) {
		this.files = files;
	}
}

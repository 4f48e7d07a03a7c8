/*
 * Plain mutable bean whose lists are untyped, so element types are not checked. The no-arg form
 * starts with empty lists and a null name.
 */
package com.lannobex.portalspy.adapter.server.shared;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the information needed to invoke a method: its name, parameter
 * types, parameter values and files.
 */
public class MethodInfo {

    private String methodName;
    private List paramTypes = new ArrayList();
    private LinkedList params = new LinkedList();
    private LinkedList files = new LinkedList();

    public MethodInfo(){}
    
    /**
     * The lists are stored by reference, not copied, so later changes made by the caller or
     * through the getters affect this object. Null arguments replace the empty defaults.
     */
    public MethodInfo(String name, List ptypes, LinkedList pvals, LinkedList files) {
        methodName = name;
        paramTypes = ptypes;
        params = pvals;
        this.files = files;
    }

    public String getMethodName() {
        return methodName;
    }

    public List getParamTypes() {
        return paramTypes;
    }

    public LinkedList getParams() {
        return params;
    }
    
    public LinkedList getFiles() {
    	return files;
    }
    public void setMethodName(String name) {
        methodName = name;
    }

    public void setParamTypes(List ptypes) {
        paramTypes = ptypes;
    }

    public void setParams(LinkedList pvals) {
        params = pvals;
    }
    
    public void setFiles(LinkedList files) {
        this.files=files;
    }
}

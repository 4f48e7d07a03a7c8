/*
 * Declares a per-frame store of named values with typed accessors for a thread worker, frame,
 * widgets by id, an argument, a parent context and a shared context. GenericContext keeps every
 * one of these in a single map.
 */
package org.milalix.model;

import java.awt.Component;
import java.util.Map;

import org.milalix.framework.AbstractFrame;
import org.milalix.framework.action.ThreadAction;

public interface Context {
	
	/**
	 * Sentinel compared by identity: GenericContext returns it from getData for an absent key, and
	 * setData treats it as a request to remove the key.
	 */
	static final Object UNINITIALIZED = new Object();
	
	void fusion(Context context);
	
	boolean containsData(String key);
	
	Object getData(String key);
	
	void setData(String key, Object value);
	
	void removeData(String key);
	
	ThreadAction.ActionWorker getThreadCommand();
	
	void setThreadCommand(ThreadAction.ActionWorker command);
	
	AbstractFrame getFrame();
	
	void setFrame(AbstractFrame frame);
	
	Component getWidget(String id);
	
	void setWidget(String id, Component object);
	
	Map getIdMap();
	
	void setIdMap(Map map);
	
	Object getArgument();
	
	void setArgument(Object obj);
	
	Context getParent();
	
	void setParent(Context parentContext);
	
	Context getShared();
	
	void setShared(Context shared);
	
	Map getContext();
	
	void setContext(Map context);
	
}

/*
 * Implements Context on one HashMap: arbitrary data and every typed property sit in it under fixed
 * keys such as "_frame", "_arg", "_parentContext" and "_shared". As a result getContext exposes
 * everything and fusion copies everything. Setting a parent also attaches the parent's shared
 * context, or a fresh one, and publishes the parent's id map, so child contexts reach common state
 * through these keys.
 */
package org.milalix.model;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import org.milalix.framework.AbstractFrame;
import org.milalix.framework.action.ThreadAction;

public class GenericContext implements Context {
    
	/**
	 * Map key under which the thread worker is stored alongside ordinary data.
	 */
	private static final String THREAD_ACTION_DOCOMMAND = "THREAD_ACTION_DOCOMMAND";
	
  Map context = new HashMap();
  
  public GenericContext()
  {
	  
  }
  
  public GenericContext(Context parentContext)
  {
	  this();
      setParent(parentContext);  
  }
  
  /**
   * Adopts the given map itself as backing storage, so later changes made through either reference
   * are seen by both.
   */
  public GenericContext(Map values)
  {
	  this();
	  setContext(values);
  }
  
  public void fusion(Context context)
  {
	  // Copies every entry of the other context into this one, overwriting equal keys, including
	  // its parent, shared, frame and id map entries; a null argument is ignored.
	  if (context != null)
	     getContext().putAll(context.getContext());
  }

  public boolean containsData(String key)
  {
	return context.containsKey(key);
  }
  
  public Object getData(String key)
  {
	// Returning UNINITIALIZED instead of null lets callers tell a key mapped to null from a
	// missing key.
	Object result = Context.UNINITIALIZED;
	if (context.containsKey(key))
		result = context.get(key);
	return result;
  }

  public void setData(String key, Object value)
  {
	 // Storing the sentinel deletes the key, which keeps UNINITIALIZED out of the map.
	 if (value == Context.UNINITIALIZED)
		 removeData(key);
     else
    	context.put(key, value);
  }
  public void removeData(String key)
  {
	   context.remove(key);
  }
  public ThreadAction.ActionWorker getThreadCommand()
  {
	return (ThreadAction.ActionWorker)context.get(THREAD_ACTION_DOCOMMAND);
  }
  public void setThreadCommand(ThreadAction.ActionWorker command)
  {
      context.put(THREAD_ACTION_DOCOMMAND, command);
  }
  public Component getWidget(String id)
  {
	  // Needs an id map set beforehand, since getIdMap returns null until setIdMap is called; an
	  // entry that is not a Component yields null.
	  Object widget = getIdMap().get(id);
	  Component result = null;
	  if (widget instanceof Component)
		   result = (Component)widget;
	  return result;
  }
  public void setWidget(String id, Component widget)
  {
	  getIdMap().put(id, widget);	  
  }
  public Map getIdMap(){
	  return (Map)context.get("idMap");
  }
  public void setIdMap(Map map){
	  setData("idMap", map);
  }
  
  public AbstractFrame getFrame(){
	  return (AbstractFrame)context.get("_frame");
  }
  
  public void setFrame(AbstractFrame frame){
	  setData("_frame",frame);
  }
  public Object getArgument(){
	  return context.get("_arg");
  }
  
  public void setArgument(Object obj){
	  setData("_arg",obj);
  }

  
  public Context getParent(){
	  return (Context)context.get("_parentContext");
  }
  
  public void setParent(Context parentContext){
	  // The parent is stored first; the shared context and the parent's id map are then copied
	  // from it.
	  setData("_parentContext", parentContext);
	  if (parentContext != null)
	  {
		  // Children of one parent share its shared context. If the parent has none, this child
		  // gets its own new GenericContext, which is not written back to the parent, so each such
		  // sibling gets a separate one.
		  if (parentContext.getShared() != null)
	          setShared(parentContext.getShared());
		  else
			  setShared(new GenericContext());
	      // The parent's widget id map is reachable under both "_parent" and "parent"; if the
	      // parent has no id map, both keys map to null.
	      setData("_parent", parentContext.getIdMap());
	      setData("parent", parentContext.getIdMap());		      
	  }
  }
  
  
  public Context getShared()
  {
	  return (Context)context.get("_shared");
  }
  
  public void setShared(Context shared)
  {
	   setData("_shared", shared);
  }
  
  public Map getContext(){
	  return context;
  }
  
  public void setContext(Map context)
  {
	  // Replaces the backing map wholesale, discarding current entries including parent and
	  // shared.
	  this.context = context;
  }
}

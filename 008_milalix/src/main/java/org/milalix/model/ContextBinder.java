/*
 * Process-wide registry that maps frame names to Context objects. It is created on the first
 * getInstance call and starts with a GenericContext stored under "default".
 */
package org.milalix.model;

import java.util.HashMap;
import java.util.Map;

public class ContextBinder {
  
	
	static ContextBinder me;
	Map binder = new HashMap();
	
	private ContextBinder()
	{
		binder.put("default", new GenericContext());
	}
	
	public static ContextBinder getInstance(){
	  if (me == null){
		   me = new ContextBinder();
	  }
	  return me;
	}
	
	public void setContext(String frameName, Context cntx)
	{
		// A null context unregisters the frame name instead of storing null.
		if (cntx == null)
		 binder.remove(frameName);
		else
			binder.put(frameName, cntx);
	}
	
	public Context getContext(String frameName)
	{
		// A null name resolves to the "default" context; an unknown name yields null.
		if (frameName == null)
			return (Context)binder.get("default");
		return (Context)binder.get(frameName);
	}
	
	public Context getContext()
	{
		return getContext(null);
	}

}

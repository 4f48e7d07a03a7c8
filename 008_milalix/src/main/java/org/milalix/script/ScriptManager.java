/*
 * Creates script engines by reflection and runs classpath scripts. getInterpreter instantiates the
 * class named by scriptEngine through its no-argument constructor and passes it the evals list as
 * initial declarations. runScript loads a resource through this class's loader and evaluates it on
 * a given engine. Both methods swallow failures, logging or printing them and returning null.
 */
package org.milalix.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptManager {
	
	private static Log log = LogFactory.getLog(ScriptManager.class);
	private static final String IO_ERROR_MSG = "Resource could not be found ";
    
	/**
	 * Fully qualified name of a Scripting implementation; it must be set before getInterpreter is
	 * called.
	 */
	String scriptEngine;	
	/**
	 * Declaration strings handed to each new engine; null means none.
	 */
	ArrayList evals = null;
	// ------------- Properties of ScriptManager  -----------------------------	
	public String getScriptEngine() {
		return scriptEngine;
	}
	public void setScriptEngine(String scriptEngine) {
		this.scriptEngine = scriptEngine;
	}

	// ------------------------------------------------------------------------
	
	public Scripting getInterpreter()
	{		
		try
		{
		 // An unknown class, a missing accessible no-argument constructor or a class that does not
		 // implement Scripting all end in the catch, which logs the error and returns null.
		 Class scrClass = Class.forName(getScriptEngine());
		 Scripting scr = (Scripting)scrClass.newInstance();
		 ApplyInitialDeclarations(scr);
		 return scr;
		}catch (Exception exc)
		{
			log.error(new StringBuffer().append("Error instanciating ").append(getScriptEngine()).append(". Error is:").append(exc.getMessage()).toString());
			return null;
		}
	}
	
	 public ArrayList getEvals() {
			return evals;
		}
		public void setEvals(ArrayList evals) {
			this.evals = evals;
		}
	 private void ApplyInitialDeclarations(Scripting scr)
	  {
		  try{
		    // A failing declaration is only printed; the engine is still returned, with whatever
		    // declarations were applied before the failure.
		    scr.setInitialDeclarations(evals);
		  }catch (ScriptException sce)
		  {
			  sce.printStackTrace();
		  }
	  }


	  public static Object runScript(String file, Scripting engine)
	  {
	 	try
			{	 	
	           // The file is a classpath resource path. A missing resource becomes an IOException
	           // that, like script errors, is printed and turned into null, which looks the same
	           // as a script that evaluates to null.
	           InputStream in = ScriptManager.class.getClassLoader().getResourceAsStream(file);				
			   if (in == null)
					throw new IOException(new StringBuffer().append(IO_ERROR_MSG).append(file).toString());			
	            return engine.eval(in);
			}catch (Exception exc)
			{
				exc.printStackTrace();
			    return null;
			}			 
	  }

}

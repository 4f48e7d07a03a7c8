/*
 * Checked exception the scripting layer uses to wrap engine evaluation, compilation and
 * stream-reading failures as its cause.
 */
package org.milalix.script;

public class ScriptException extends Exception {
	public ScriptException(Exception exc)
	{
		super(exc);		
	}    
}

/*
 * Scripting implementation over one BeanShell Interpreter kept for the object's lifetime, so
 * variables and definitions from earlier evals stay visible to later ones. Each BeanShell
 * EvalError is wrapped in ScriptException.
 */
package org.milalix.script;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BeanShellScripting implements Scripting {

	private Interpreter i = new Interpreter();

	public Object eval(InputStream code) throws ScriptException{
		try {
			return i.eval(new InputStreamReader(code));
		}catch (EvalError er)
		{
			throw new ScriptException(er);
		}			
	}
	
	public Object eval(String code) throws ScriptException{
		try {
			return i.eval(code);
		}catch (EvalError er)
		{
			throw new ScriptException(er);
		}			
	}
	public Object getVariable(String name) throws ScriptException{
		try {
			return i.get(name );
		}catch (EvalError er)
		{
			throw new ScriptException(er);
		}		
	}
	
	public void setVariable(String name, Object value) throws ScriptException {
		try {
			i.set(name, value);
		}catch (EvalError er)
		{
			throw new ScriptException(er);
		}	
	}

	public void setInitialDeclarations(ArrayList decls)
			throws ScriptException {
		// Each declaration is evaluated at once, in list order, into the same interpreter; null
		// skips setup, and the first failing declaration stops the rest.
		if (decls != null){
			for (int n=0; n<decls.size(); n++){
				String imp = (String)decls.get(n);
				eval(imp);
			}
		}		
	}
	/**
	 * Parsing here evaluates the stream immediately, so its definitions land in the interpreter
	 * right away.
	 */
	public void parse(InputStream code)
	throws ScriptException{
		eval(code);		
	}
	
}

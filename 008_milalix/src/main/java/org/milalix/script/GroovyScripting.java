/*
 * Scripting implementation over a GroovyShell and Binding that persist across calls, so variables
 * set through setVariable or assigned without declaration in scripts live in the binding.
 * Declarations and parsed function sources are kept as text and prepended to every evaluated
 * script, so each eval recompiles them together with the new code. parse only stores source;
 * nothing runs until eval.
 */
package org.milalix.script;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyScripting implements Scripting {
	
	private Binding binding;
	private GroovyShell shell;
	/**
	 * Starts empty so eval works before setInitialDeclarations is called.
	 */
	private String decls="";
	private List functions;
	
	public GroovyScripting()
	{
		binding = new Binding();
		shell = new GroovyShell(binding);
	}
	
	public Object eval(InputStream code) throws ScriptException {
        String buffer = readStream(code);
		return eval(buffer);
	}

	public Object eval(String code) throws ScriptException {
		Object result = null;
		try{
		 // Declarations and parsed functions are prepended to every script
		 String functions = extractFunctions();		
		 // Order is declarations, a newline, each parsed source followed by a newline, then the
		 // code; for example declarations "A\n" and one function "F" give "A\n\nF\n" followed by
		 // the code.
		 String script = new StringBuffer().append(decls).append("\n").append(functions).append(code).toString();
		 result = shell.evaluate(script);
		}catch (CompilationFailedException cfe)
		{
			// Only compile failures are wrapped; exceptions thrown while the script runs pass
			// through unwrapped.
			throw new ScriptException(cfe);
		}
		return result;
	}

	private String extractFunctions(){
		StringBuffer buffer = new StringBuffer();
		List ff = getFunctions();		
		for (int i=0; i<ff.size(); i++){
			buffer.append((String)ff.get(i));
			buffer.append('\n');
		}
		return buffer.toString();
	}
	public Object getVariable(String name) throws ScriptException {
		return binding.getVariable(name);
	}
	public void setVariable(String name, Object value) throws ScriptException {
		binding.setVariable(name, value);		
	}
	/**
	 * A later call replaces the earlier declarations rather than appending; null leaves them
	 * unchanged.
	 */
	public void setInitialDeclarations(ArrayList decls) throws ScriptException {
		if (decls != null){
		   StringBuffer buffer = new StringBuffer();
		   for (int n=0; n<decls.size(); n++){
				buffer.append((String)decls.get(n));
				buffer.append('\n');
			}
		   this.decls = buffer.toString();
		}
	}
	protected List getFunctions() {
		if (functions == null)
			functions = new ArrayList();
		return functions;
	}
	public void parse(InputStream code) throws ScriptException {
        String script = readStream(code);
        // Every call appends, so parsing the same stream twice includes its source twice in later
        // evals.
        getFunctions().add(script);		
	}
	private String readStream(InputStream stream) throws ScriptException
	{
		 try{	 	
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
 	        StringBuffer buffer = new StringBuffer();
 	        // readLine drops line terminators and each is replaced by '\n', so CRLF input comes
 	        // out as LF and the last line always ends with a newline; an empty stream gives an
 	        // empty string.
 	        String line = reader.readLine();
 	        while (line != null)
 	        {
 	        	buffer.append(line);
 	        	buffer.append('\n');
 	        	line = reader.readLine();
 	        }
 	        return buffer.toString();
		 }catch (IOException ioe)
		 {
			throw new ScriptException(ioe);
		 }
	}

}

/*
 * Engine-neutral contract implemented here for BeanShell and Groovy: exchange variables, evaluate
 * code from a string or stream, register source through parse, and install initial declarations.
 * Failures surface as ScriptException.
 */
package org.milalix.script;

import java.io.InputStream;
import java.util.ArrayList;

public interface Scripting {
  public void setVariable(String name, Object value) throws ScriptException;
  public Object getVariable(String name) throws ScriptException;
  public Object eval(String code) throws ScriptException;
  public Object eval(InputStream code) throws ScriptException;
  public void parse(InputStream code) throws ScriptException;
  public void setInitialDeclarations(ArrayList decls) throws ScriptException;
}

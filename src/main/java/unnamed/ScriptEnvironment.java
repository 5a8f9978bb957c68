/*
 * Host side of a script interpreter: variables read and written by name, named function calls, and
 * the interpreter link.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public interface ScriptEnvironment
{
	public void setVariable(String name, Object value);
	public Object getVariable(String name);
	public Object callFunction(String name,Vector arguments) throws ScriptException;
	public Enumeration listVariables();
	public void setInterpreter(ScriptInterpreter interpreter);
}

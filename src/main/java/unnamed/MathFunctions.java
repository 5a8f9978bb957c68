/*
 * Script functions floor, round and random, chosen by name in callFunction; any other name returns
 * null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class MathFunctions implements ScriptEnvironment
{
	public ScriptInterpreter interpreter;
	public Random random = new Random();
	
	public MathFunctions()
	{
		random.setSeed(System.currentTimeMillis());	
	}
	
	public void setVariable(String name, Object value)
	{
		
	}

	public Object getVariable(String name)
	{
		return null;
	}

	public Object callFunction(String name, Vector arguments) throws ScriptException
	{
		if("floor".equals(name))
		{
			Float val = ScriptInterpreter.toFloat(arguments.elementAt(0));
			return new Integer((int) Math.floor(val.floatValue()));
		}
		if("round".equals(name))
		{
			Float val = ScriptInterpreter.toFloat(arguments.elementAt(0));
			// Adds 0.5 and truncates toward zero: 2.5 gives 3, and -2.7 gives -2.
			return new Integer((int) ((val.floatValue()+0.5)));
		}
		if("random".equals(name))
		{
			int limit = ScriptInterpreter.toInt(arguments.elementAt(0));
			// The remainder keeps the sign of nextInt, so a negative one is flipped, giving 0 to
			// limit-1; a limit of 0 throws ArithmeticException.
			int val = random.nextInt() % limit;
			return val >=0 ? new Integer(val) : new Integer(-val);
		}
		return null;
	}

	public Enumeration listVariables()
	{
		return null;
	}

	public void setInterpreter(ScriptInterpreter interpreter)
	{
		this.interpreter = interpreter;
	}
}

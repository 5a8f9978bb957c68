package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 Implements the ScriptEnvironment interface to provide a scripting environment and hold a set of objects.
*/
public class ObjectStore implements ScriptEnvironment {
/**
 * Variable names map to values; a Hashtable cannot hold null, so null means "absent".
 */
public Hashtable values;
public ScriptInterpreter owner;

	public static void printVector(Vector v) {
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				System.out.print("[" + i + "]=" + v.elementAt(i)
						+ " ");
			}
		}
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + " ..");
		Enumeration keys = values.keys();

		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			sb.append(" Keys:" + k + " Val:" + values.get(k));
		}
		return sb.toString();
	}

	public ObjectStore(){
		values = new Hashtable();
		owner = null;
	}

	/**
	 * The vector is only printed; its contents are not stored.
	 */
	public ObjectStore(Vector store){
		printVector(store);
		values = new Hashtable();
		owner = null;
	}

	public Object getVariable(String key){
		return values.get(key);
	}

	public void setVariable(String key,Object value){
		// Setting null removes the key, so listVariables never lists a null value.
		if(value==null){
			if(values.get(key)!=null){
				values.remove(key);
			}
		}else{
			values.put(key,value);
		}
	}
	/**
		Implement this to respond to script function calls. <br>
		* Throw a ScriptException if the functions calls throws an exception.
	*/
	public Object callFunction(String function, Vector params) throws ScriptException {
		// Only logs the call and returns this store.
		System.out.print("Calling :"+function+" on:"+params);
		return this;
	}
	/**
		Lists the names of the stored variables.
	*/
	public Enumeration listVariables(){
		return values.keys();
	}

	public void setInterpreter(ScriptInterpreter sInterp){
		owner = sInterp;
	}



}

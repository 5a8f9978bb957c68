/*
 * Dispatches script calls by name. println prints all its arguments, setElement and
 * getElementByName print a fixed label, and any other name goes to ScriptEngine.callExternal,
 * whose result is dropped.
 */
package unnamed;

import java.util.Vector;

/* Handles external calls made from scripts; unknown names go to the engine. */

public class ScriptCallHandler extends ScriptEngine {

    public Object callExternal(String methodName, Vector args) throws ScriptException {

        if (methodName.equals("println")) {
            String output="";
            for (int t=0;t<args.size();t++){
                // Arguments are joined with no separator, so "a" and 1 print as "a1".
                output=output+args.elementAt(t);
            }
            System.out.println(output);
        } else if (methodName.equals("setElement")) {

            System.out.println("getElementByName:");


        } else if (methodName.equals("getElementByName")) {

            System.out.println("getElementByName:");


        } else {
            super.callExternal(methodName, args);
        }
        return new Integer(0);
    }
}

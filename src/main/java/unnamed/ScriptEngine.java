/*
 * Runs script text collected in a TextBuffer through a ScriptInterpreter. addScript appends lines,
 * execute resets the interpreter and evaluates from the first line to the last, and function calls
 * go back to the interpreter. An external lookup gives null, while external calls and object
 * creation throw ScriptException naming the function or type.
 */
package unnamed;

import java.util.Vector;

public class ScriptEngine {
    public ScriptInterpreter interpreter = new ScriptInterpreter(this);

    public TextBuffer script = new TextBuffer();

    public ScriptEngine() {
        interpreter.setSource(script);
    }

    public void addScript(String text) {
        script.addLines(text);
    }

    public Object execute() throws ScriptException {
        interpreter.reset();
        return interpreter.evaluate(0, script.lineCount() - 1);
    }

    public Object lookupExternal(String fullName) throws ScriptException {
        return null;
    }

    public Object callExternal(String fullName, Vector args) throws ScriptException {
        throw new ScriptException("Unrecognized External callFunction: "+ fullName);
    }

    public Object createObject(String typeName, Vector args) throws ScriptException {
        throw new ScriptException("Can not create object of type:" +typeName);
    }

    public Object callFunction(String functionName, Vector args) throws ScriptException {
        return interpreter.callFunction(functionName, args);
    }
}

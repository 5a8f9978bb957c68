/*
 * Records a script function as the source-line span of its definition plus its parameter names,
 * which ScriptInterpreter.invokeFunction binds and runs between those lines.
 */
package unnamed;

import java.util.Vector;

public class FunctionObject extends ObjectStore
{
  public int startPos, endPos;
  public Vector params;
  private final ScriptInterpreter interpreter;


  public FunctionObject(ScriptInterpreter interpreter)
  {
    this.interpreter = interpreter;
    startPos = 0;
    endPos = 0;
    params = new Vector(4);
  }

  public String toString()
  {
    String str = new String();
    str += "Function: lines, from " + startPos + " to ";
    str += endPos + " ";
    str += " Params:" + params + " ";
    return str;
  }

}

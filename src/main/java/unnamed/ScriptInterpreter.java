/*
 * Interprets script text held in a TextBuffer by reading it token by token through a
 * ScriptTokenizer and running each statement as it is parsed, so only expressions ever become a
 * tree. evaluate positions the buffer cursor, and executeStatement dispatches on the token type to
 * blocks, keyword handlers, assignments and calls. parseExpression links Node objects into an
 * operator tree that evalTree reduces with the arithmetic and comparison helpers. Variables live
 * in two Hashtables, locals and globals, which are one table at top level; each call to a script
 * function runs its body in a child interpreter with fresh locals, the top-level table as globals
 * and the same source buffer. Names, functions and constructors not found in the tables go to the
 * ScriptEngine host, a return statement unwinds by throwing ParseAbort, and fail turns errors into
 * a ScriptException carrying a context dump.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptInterpreter
{
  /**
   * Shared marker for an undefined value: assign stores it in place of null, 10025 declarations
   * start with it, pop and shift on an empty array and getIndexed on a miss return it, and
   * toBoolean treats it as false.
   */
  public static ObjectStore UNDEFINED = new ObjectStore();

  /**
   * ONE is the step for postfix increment, and ZERO is the starting value of 10300 declarations.
   */
  public static final Integer ZERO = new Integer(0);
  public static final Integer ONE = new Integer(1);
  /**
   * The comparison helpers return these two instances, and lessOrEqual and greaterOrEqual test
   * equalValues results with ==, so equalValues must keep returning these constants rather than
   * new Boolean objects.
   */
  public static final Boolean TRUE = new Boolean(true);
  public static final Boolean FALSE = new Boolean(false);
  /**
   * Bound under the name Math in the top-level table, by the public constructor and again by
   * reset.
   */
  public static final MathFunctions MATH = new MathFunctions();

  /**
   * Set by invokeFunction while a function body runs in a child interpreter; while it is set,
   * callFunction does not invoke a script function found by name and returns null.
   */
  public boolean inCall;
  private TextBuffer source;
  /**
   * Tokenizer over the current source line; nextToken moves it to the following line when it
   * reaches the end of one.
   */
  private ScriptTokenizer token;
  /**
   * Last line that may be read; nextToken turns an end of line at or past it into the 9200
   * end-of-input token, which ends the loop in evaluate.
   */
  private int stopLine;
  /**
   * Locals of the running code. At top level this is the same Hashtable as globals, so
   * declarations there are global; in a child interpreter it holds only the call's parameters,
   * this, and names declared in the body.
   */
  public Hashtable variables;
  public Hashtable globals;

  /**
   * Maps operator token types to binding strength for parseExpression; being static, one table
   * serves every instance.
   */
  private static Hashtable operatorPrecedence;
  /**
   * Receives lookups, calls and constructions for names the script does not define.
   */
  public ScriptEngine host;

  /*
   * Return value of a method call, set before the statement
   * aborts the evaluation with a ParseAbort.
   */
  private Object returnValue;

  /*
   * True while tokens are being skipped.
   */
  public boolean skipping = false;

  /*
   * Contains the message, line number, current line, current token,
   * variables and globals at the time an error occurred.
   */
  private String[] errorInfo;

  /*
   * Thrown to stop evaluating the current function and hand back returnValue.
   */
  private class ParseAbort extends Exception
  {
  }

  /**
   * Top-level interpreter: one table serves as both locals and globals and starts with Math bound.
   */
  public ScriptInterpreter(ScriptEngine engine)
  {
    variables = new Hashtable();
    variables.put("Math", MATH);
    globals = variables;

    host = engine;
    initPrecedence();
  }

  /**
   * Child interpreter used by invokeFunction. It does not call initPrecedence and relies on the
   * static table filled when a public instance was constructed; the caller sets its source before
   * evaluate.
   */
  private ScriptInterpreter(ScriptEngine engine, Hashtable vars, Hashtable global)
  {
    variables = vars;
    globals = global;
    host = engine;
  }

  /**
   * Must be set before evaluate(int, int), which returns null while no source is present; fail
   * also reads it for the error context.
   */
  public void setSource(TextBuffer source)
  {
    this.source = source;
  }

  /*
   * Start evaluating the code at line number start
   * and finishing at line stop, of the code in the current source buffer.
   */
  public Object evaluate(int start, int stop) throws ScriptException
  {
    // Nothing runs and null comes back when there is no source or the start line is past the last
    // line.
    if (source == null)
      return null;
    if (source.lineCount() <= start)
      return null;
    this.stopLine = stop;

    // Positions the shared cursor and tokenizes the start line; only this first line goes through
    // checkBalance, and later lines are read by nextToken without that check.
    source.setCursor(start);
    token = new ScriptTokenizer(source.currentLine());

    checkBalance(source.currentLine());
    // Loads the first token; each executeStatement then consumes one statement and leaves the
    // token after it current.
    nextToken();
    // 9200: end of input
    while (token.tokenType != 9200)
    {
      try
      {
        executeStatement();
      }
      catch (ParseAbort pa)
      {
        // A return statement anywhere below, even in nested blocks or loops, lands here through
        // ParseAbort with returnValue already set.
        return returnValue;
      }
    }
    // Reaching the end of the range without a return yields null.
    return null;
  }

  public Object evaluate(String expression) throws ScriptException
  {
    // Runs just one statement from the given text, so anything after the first statement is not
    // executed; the result is a returned value or null.
    token = new ScriptTokenizer(expression);
    checkBalance(expression);
    nextToken();

    try
    {
      executeStatement();
    }
    catch (ParseAbort pa)
    {
      return returnValue;
    }
    return null;
  }

  /*
   * Clears the variables, keeping only the built-in Math object
   * in the globals.
   */
  public void reset()
  {
    // At top level both names refer to one table, so it is cleared once and Math is put back; in a
    // child, the call's locals and the top-level table are both emptied.
    if (variables != null)
      variables.clear();
    if (globals != null)
    {
      globals.clear();
      globals.put("Math", MATH);
    }
  }

  /*
   * Initializes a Hastable that holds operator precedences, one instance
   * for all parsers. It is static, meaning it is shared by all Parser instances.
   */
  private void initPrecedence()
  {
    // Filled only by the first instance. A higher number binds tighter in parseExpression: 10700,
    // which is *, at 20 applies before 10500, which is +, at 10, and equal numbers group from the
    // left. Every operator token parseExpression meets needs an entry here, or precedence throws.
    if (operatorPrecedence == null)
    {
      operatorPrecedence = new Hashtable();
      operatorPrecedence.put(new Integer(11000), new Integer(1));
      operatorPrecedence.put(new Integer(10900), new Integer(2));
      operatorPrecedence.put(new Integer(11940), new Integer(5));
      operatorPrecedence.put(new Integer(11950), new Integer(5));
      operatorPrecedence.put(new Integer(11100), new Integer(5));
      operatorPrecedence.put(new Integer(11200), new Integer(5));
      operatorPrecedence.put(new Integer(11300), new Integer(5));
      operatorPrecedence.put(new Integer(11600), new Integer(5));
      operatorPrecedence.put(new Integer(11500), new Integer(5));
      operatorPrecedence.put(new Integer(11700), new Integer(5));
      operatorPrecedence.put(new Integer(10500), new Integer(10));
      operatorPrecedence.put(new Integer(10600), new Integer(10));
      operatorPrecedence.put(new Integer(10700), new Integer(20));
      operatorPrecedence.put(new Integer(10800), new Integer(20));
      operatorPrecedence.put(new Integer(10850), new Integer(20));
      operatorPrecedence.put(new Integer(9650), new Integer(29));
      operatorPrecedence.put(new Integer(11920), new Integer(30));
      operatorPrecedence.put(new Integer(11800), new Integer(40));
    }
  }

  /*
   * This method identifies the type of instruction
   * and delegates the execution to the appropriate method.
   */
  private void executeStatement() throws ScriptException, ParseAbort
  {
    // Each case consumes one statement and leaves the token on whatever follows it. A statement
    // starting with 9000 or 9650 goes to parseSuffix, which handles assignment, member access,
    // indexing, method calls and postfix increment.
    switch (token.tokenType)
    {
      // Execute a block statement ('{')
      case 123:
      {
        executeBlock();
        break;
      }

      // Possible assignment
      case 9000:
      {
        parseSuffix(null, "");
        break;
      }

      // End of input: do nothing
      case 9200:
      {
        break;
      }

      // Empty statement
      case 9300:
      {
        skipSeparator();
        break;
      }

      // function call
      case 9600:
      {
        executeCallStatement();
        break;
      }

      case 9650:
      {
        parseSuffix(null, "");
        break;
      }

      // keywords
      case 9700:
      // Not all of these token types have a case in executeKeyword; those without one reach its
      // default and fail.
      case 9800:
      case 9900:
      case 10000:
      case 10025:
      case 10050:
      case 10100:
      case 10200:
      case 10250:
      case 10300:
      case 10400:
      case 10450:
      {
        executeKeyword();
        break;
      }

      case 10010:
      {
        // Advancing from 10010 switches nextToken into skipping mode, which consumes tokens up to
        // the matching 10020 token and stops on the token after it.
        nextToken();
        break;
      }

      default:
      {
        // fail always throws, so no statement leaves the switch with the token unconsumed.
        fail("Expected identifier");
      }

    }
  }

  private void executeCallStatement() throws ScriptException, ParseAbort
  {
    // The current token holds the function name. The first nextToken moves onto the token that
    // opens the argument list, and the last one steps past the closing token that parseArgsAndCall
    // stops on; the call's result is discarded.
    String function = (String) token.tokenValue;
    nextToken();
    callFunctionNamed(function);
    nextToken();
  }

  /*
   * A block groups statements by curly braces ({ ... })
   */
  private void executeBlock() throws ScriptException, ParseAbort
  {
    // Remembered only for the error message given if the input ends before the block is closed.
    int line = source.getCursor();

    nextToken();

    do
    {
      if (token.tokenType == 9200)
      {
        fail("ParseBlock:Error while trying to parse block starting at " + line);
      }
      else if (token.tokenType != 10125)
      {
        executeStatement();
      }
    }
    while (token.tokenType != 10125);
    // The closing 10125 token is rewritten to 9300 so that an enclosing executeBlock, whose loop
    // also stops on 10125, does not take it as its own end.
    token.tokenType = 9300;
  }

  /*
   * Parse an object literal, produce an Enviroment accesible by property name
   * and pre-loaded with values for the parsed properties.
   * Object literal syntax:
   *  {
   *    name : value , name2 : value2 , ...
   *  }
   */
  private Object parseObjectLiteral() throws ScriptException
  {
    // Each pass advances one token. On a 9000 identifier, the two nextToken calls step over the
    // name and the token after it, and parseExpression reads the value up to the next separator;
    // tokens of other types are passed over. For { a : 1 , b : 2 } this stores a=1 and b=2, and
    // the loop leaves the token on the closing 10125 or at end of input.
    ScriptEnvironment object = new ObjectStore();

    do
    {
      nextToken();
      if (token.tokenType == 9000)
      {
        String name = (String) token.tokenValue;
        nextToken();
        nextToken();
        object.setVariable(name, parseExpression());
      }
    }
    while (token.tokenType != 10125 && token.tokenType != 9200);
    return object;
  }

  /*
   * Parse an array literal, produces a Vector and loads it
   */
  private Vector parseArrayLiteral() throws ScriptException
  {
    // Each pass steps over the opening token or a separator and parses one element;
    // parseExpression stops on the separator or the closing 93 without consuming it. For [1, 2]
    // this adds 1 and 2, for [] it adds nothing, and the token is left on the closing 93 for the
    // caller to step past.
    Vector array = new Vector();

    do
    {
      nextToken(); //go over [ or ,
      if (token.tokenType != 93)
      {
        array.addElement(parseExpression());
      }
    }
    while (token.tokenType != 93);
    return array;
  }

  /*
   * Both objects and functions can be created with this function
   * name is the function name and args are the function arguments
   * the iterpreter identifies builtin functions and tries to find
   * a function from the script, it it can't it delegates the call to
   * the host external function.
   */
  private Object construct(String name, Vector args) throws ScriptException
  {
    // Object, Date, Boolean and Array are built in and take priority over script functions of the
    // same name.
    if ("Object".equals(name))
    {
      return new ObjectStore(args);
    }
    else if ("Date".equals(name))
    {
      return new DateWrapper(args);
    }
    else if ("Boolean".equals(name))
    {
      if (args.size() != 0)
        return args.elementAt(0);
      else return new Boolean(false);
    }
    else if ("Array".equals(name))
    {
      // A single Integer argument gives an empty Vector with that capacity, so new Array(5) has
      // size 0; any other argument list is itself returned as the array, so new Array(1, 2) gives
      // [1, 2].
      if (args.size() == 1 && args.firstElement() instanceof Integer)
      {
        return new Vector(((Integer) args.firstElement()).intValue());
      }
      else return args;
    }
    else
    {
      Object function;
      Object res = null;
      // try to find the function with the definition from the program
      function = lookup(name);
      // lookup also asks the host, so null here means neither the tables nor the host know the
      // name.
      if (function != null)
      { // invoke the function with a new object as 'this'
        if (function instanceof FunctionObject)
        {
          // A script function used as a constructor gets a fresh ObjectStore bound as this in the
          // current locals for the call, and invokeFunction copies that binding into the callee's
          // locals. The function's own return value is discarded in favour of the object, and the
          // previous this is put back afterwards, or removed if there was none.
          res = new ObjectStore();
          Object savedThis = lookup("this");
          declareVariable("this", res);
          invokeFunction(function, args);
          if (savedThis != null)
          {
            declareVariable("this", savedThis);
          }
          else removeVariable("this");
          return res;
        }
        else throw new ScriptException(name + " is not a function");
      }
      // not found, ask the host
      res = host.createObject(name, args);
      if (res instanceof ScriptEnvironment)
        ((ScriptEnvironment) res).setInterpreter(this);
      return res;
    }
  }

  private Object parseNewExpression() throws ScriptException
  {
    // After the keyword the current token is the constructor name. The nextToken after reading it
    // steps over the token that should open the argument list without checking it, so the name
    // must be followed by an argument list.
    nextToken(); //eat the new keyword

    String name = (String) token.tokenValue;

    Vector args = new Vector(4);
    nextToken();

    do
    {
      nextToken();
      // A stray 44 is stepped over, and an immediate 41 means no arguments. Otherwise
      // parseExpression leaves the token on 44, which repeats the loop, or on the closing 41,
      // which stays current for the caller.
      if (token.tokenType == 44)
      {
        nextToken();
      }
      else if (token.tokenType == 41)
      {
        break;
      }

      Object param = parseExpression();
      args.addElement(param);
    }
    while (token.tokenType == 44);

    return construct(name, args);
  }

  /*
   * Each control flow statement that begins with one of this keywords, must be implemented in
   * in a different method.
   */
  private void executeKeyword() throws ScriptException, ParseAbort
  {
    // All four declaration kinds share executeVar, which tells them apart by the same token type.
    switch (token.tokenType)
    {
      case 9700:
      {
        executeIfKeyword();
        break;
      }
      case 9900:
      {
        parseFunctionLiteral();
        break;
      }
      case 10025:
      case 10300:
      case 10400:
      case 10425:
      {
        executeVar();
        break;
      }
      case 10100:
      {
        executeWhile();
        break;
      }
      case 10250:
      {
        executeFor();
        break;
      }
      case 10450:
      {
        executeReturn();
        break;
      }
      default:
        fail("Not a keyword");
    }

  }

  /**
   * Evaluates the returned expression and throws ParseAbort. That exception unwinds every
   * enclosing statement, block and loop handler up to evaluate, which returns returnValue.
   */
  private void executeReturn() throws ScriptException, ParseAbort
  {
    nextToken();
    returnValue = parseExpression();

    throw new ParseAbort();
  }


  /*
   * Suffixed operations include array access, assignments, function calls
   * and postfix increment.
   */
  private boolean parseSuffix(Object obj, String name) throws ScriptException
  {
    // Called with the token on an identifier; in recursive calls, obj is the container reached so
    // far and name the text of the path so far. lastIndex keeps the token's value because the
    // bracket case below overwrites tokenValue with the index, and the recursive call reads it
    // here as the key for setIndexed. The result is true once an assignment has been made and
    // false after a call or increment.
    Object lastIndex = token.tokenValue;
    String identifier = token.tokenValue.toString();

    nextToken();

    // member access
    if (token.tokenType == 11920)
    {
      // Member access, for example p.x = 1: the first call has obj null, so p is resolved by name.
      // The recursive call gets obj p and identifier x, then meets 11900 and stores 1 through
      // setIndexed(p, "x", 1).
      nextToken();
      if (obj == null)
      {
        obj = resolveMember(identifier, null);
        name = identifier + "." + (String) token.tokenValue;
      }
      else if (obj instanceof ScriptEnvironment)
      {
        obj = ((ScriptEnvironment) obj).getVariable(identifier);
        name = name + "." + (String) token.tokenValue;
      }
      else if (obj instanceof Vector)
      {
        // A Vector container is indexed by the key saved from the bracket case, so a[0].x reaches
        // element 0 before the member access continues.
        obj = ((Vector) obj).elementAt(((Integer) lastIndex).intValue());
      }
      else fail("Error, " + obj + " is not an Object");
      if (parseSuffix(obj, name))
        return true;
    }
    else if (token.tokenType == 40)
    { // method call
      // Method call: parseArgsAndCall stops on the closing token and nextToken steps past it; obj
      // is null for a plain call such as f(1).
      parseArgsAndCall(obj, identifier);
      nextToken();
    }
    else if (token.tokenType == 91)
    { // if open bracket is found
      // Indexed access, for example a[2] = 5: the index is parsed up to the closing bracket, the
      // array is looked up by name, and the index is stored as that token's value. The recursive
      // call then steps onto 11900 and calls setIndexed(a, 2, 5).
      nextToken();
      Object index = parseExpression();
      Object baseObj;
      if (obj == null || !(obj instanceof ScriptEnvironment))
      {
        baseObj = lookup(identifier);
        name = identifier;
      }
      else
        baseObj = ((ScriptEnvironment) obj).getVariable(identifier);

      token.tokenValue = index;
      if (parseSuffix(baseObj, name + "[" + token.tokenValue + "]"))
        return true;
    }
    else if (token.tokenType == 11940)
    { // postfix increment
      // Postfix increment adds ONE with add, updating the container's field when there is a
      // container and the named variable otherwise.
      if (obj != null && obj instanceof ScriptEnvironment)
      {
        Object incremented = add(((ScriptEnvironment) obj).getVariable(identifier), ScriptInterpreter.ONE);
        ((ScriptEnvironment) obj).setVariable(identifier, incremented);
      }
      else
      {
        assign(identifier, add(lookup(identifier), ScriptInterpreter.ONE));
      }
      nextToken();
    }
    else if (token.tokenType == 11900)
    { // assignment
      nextToken();
      Object assignment = parseExpression();
      // With a container, the key is lastIndex. A plain name is reassigned where it is declared;
      // an undeclared name is created in the current locals, which at top level is the global
      // table.
      if (obj != null)
      {
        setIndexed(obj, lastIndex, assignment);
      }
      else if (isDeclared(identifier))
      {
        assign(identifier, assignment);
      }
      else
        try
        {
          declareVariable(identifier, assignment);
        }
        catch (Exception e)
        {
          fail(e.getMessage());
        }
      return true;
    }
    else fail("Expected '='");
    return false;
  }

  /*
   * sort the vector elements with the given compare function,
   * or with lessThan when none is given
   */
  public Vector sortVector(Vector obj, Object compareFunction) throws ScriptException
  {
    // Sorts in place and returns the same Vector. It walks adjacent pairs: an out-of-order pair is
    // swapped and the walk steps back one, otherwise it steps forward, and it stops once the last
    // pair is in order. For [3, 1, 2]: a swap at 0 gives [1, 3, 2] and a step to 1, a swap there
    // gives [1, 2, 3] and a step back to 0, then both pairs are in order and it stops.
    int current = 0;
    // One two-element argument Vector is reused for every compare call; setSize(2) lets
    // setElementAt fill slots 0 and 1.
    Vector args = new Vector(2);
    Boolean outOfOrder;
    boolean cont = true;
    args.setSize(2);
    if (obj.size() < 2)
      return obj;
    do
    {
      if (compareFunction != null)
      {
        args.setElementAt(obj.elementAt(current), 0);
        args.setElementAt(obj.elementAt(current + 1), 1);
        // A compare-function result above zero means the pair is out of order; without a compare
        // function, the pair is out of order when the later element is lessThan the earlier one.
        outOfOrder = toInt(invokeFunction(compareFunction, args)) > 0 ? TRUE : FALSE;
      }
      else
      { // default mode
        outOfOrder = lessThan(obj.elementAt(current + 1), obj.elementAt(current));
      }
      if (outOfOrder)
      {
        Object temp;
        temp = obj.elementAt(current);
        obj.setElementAt(obj.elementAt(current + 1), current);
        obj.setElementAt(temp, current + 1);
        if (current > 0)
          current--;
        else if (current < obj.size() - 2)
          current++;
      }
      else if (current < obj.size() - 2)
        current++;
      else cont = false;
    }
    while (cont);
    return obj;
  }

  /*
   * in case of being a vector itself, return a string containing all
   * the elements of the vector enclosed in brackets.
   */
  public static String toJsonString(Object arg)
  {
    // Builds text recursively. A ScriptEnvironment becomes {key : value , ...} with unquoted keys
    // in listVariables order, a Vector becomes [a,b], a String is wrapped in double quotes as it
    // is, other values use toString, and null gives an empty string. An object holding n=1 and
    // list=["x"] gives {n : 1 , list : ["x"]}, in whatever order listVariables yields.
    String res = "";
    if (arg instanceof ScriptEnvironment)
    {
      ScriptEnvironment obj = (ScriptEnvironment) arg;
      StringBuffer sb = new StringBuffer("{");
      Enumeration en = obj.listVariables();
      while (en.hasMoreElements())
      {
        String key = (String) en.nextElement();
        sb.append(key + " : " + toJsonString(obj.getVariable(key)));
        if (en.hasMoreElements())
          sb.append(" , ");
      }
      sb.append("}");
      res = sb.toString();
    }
    else if (arg instanceof Vector)
    {
      StringBuffer sb = new StringBuffer("[");
      Vector vec = (Vector) arg;
      for (int i = 0; i < vec.size(); i++)
      {
        sb.append(toJsonString(vec.elementAt(i)));
        if (i < vec.size() - 1)
          sb.append(",");
      }
      sb.append("]");
      res = sb.toString();
    }
    else if (arg != null)
    {
      res = arg.toString();
      if (arg instanceof String)
        res = "\"" + res + "\"";
    }
    return res;
  }

  /*
   * will find str starting at position offset in the string, outside of quotes,
   * array brakets and braces (nesting). If none is found, it will just
   * return -1.
   */
  public static int findUnnested(String where, int ch, int offset)
  {
    // Braces and brackets change the depth, but parentheses do not. A quote jumps to the closing
    // quote, and an unterminated quote returns -1.
    int depth = 0;

    // The character is tested before the depth changes, so the brace or bracket that closes the
    // level being searched can itself be found at depth 0. Searching "[1,[2,3]],4" for ',' from
    // offset 0 skips the commas inside the brackets and returns 9; reaching the end of the string
    // gives -1.
    int position = offset;

    do
    {
      char currentChar = where.charAt(position);
      if (currentChar == ch && depth == 0)
        return position;
      switch (currentChar)
      {
        case '{':
        case '[':
          depth++;
          break;

        case ']':
        case '}':
          depth--;
          break;

        case '"':
          position = where.indexOf('"', position + 1);
          if (position == -1)
            return -1;
          break;
      }
      position++;
      if (position == where.length())
        position = -1;
    }
    while (position != -1);

    return position;
  }

  /*
   * accepts a string containing a JSON string and turns
   * it into an object. Strings must be enclosed in double quotes.
   */

  public static Object parseValue(String source)
  {
    // Values that are not arrays, objects or quoted strings stay as trimmed String text, so
    // numbers are not converted. An empty string throws on charAt(0), so an empty array adds none.
    String str = source.trim();
    Object value = null;

    int end;
    // Array: elements are cut at top-level commas starting after the opening bracket, and the last
    // element ends before the final character. "[1,[2,3]]" gives a Vector of "1" and a nested
    // Vector of "2" and "3"; blank pieces, such as the inside of "[ ]", are not added.
    if (str.charAt(0) == '[')
    {

      int index = 1;
      value = new Vector();
      do
      {
        end = findUnnested(str, ',', index);

        if (end == -1)
        {
          end = str.length() - 1;
        }
        String element = str.substring(index, end).trim();
        if (element.length() > 0)
          ((Vector) value).addElement(parseValue(element));
        index = end + 1;
      }
      while (index < str.length() - 1);

    }
    else if (str.charAt(0) == '{')
    {

      // Object: each pair runs to the next top-level comma, or else to the object's own closing
      // brace, which findUnnested finds at depth 0, or else to the last character. The key is the
      // text before the next colon with surrounding quotes dropped, and the value is parsed
      // recursively, so {"a": 1, "b": [2]} stores a="1" and b as a Vector holding "2".
      int colon;
      int index = 1;
      ScriptEnvironment obj = new ObjectStore();

      value = obj;

      do
      {
        end = findUnnested(str, ',', index);

        if (end == -1)
        {
          end = findUnnested(str, '}', index);
          if (end == -1)
            end = str.length() - 1;
        }
        colon = str.indexOf(':', index);
        if (colon != -1)
        {

          String key = (str.substring(index, colon).trim());
          if (key.charAt(0) == '\"')
          {
            key = key.substring(1, key.length() - 1);
          }
          obj.setVariable(key, parseValue(str.substring(colon + 1, end).trim()));
        }
        index = end + 1;
      }
      while (index < str.length());
    }
    else if (str.charAt(0) == '\"')
    {
      value = str.substring(1, str.length() - 1);
    }
    else value = str;

    return value;
  }

  /*
   * calls a function whose name is name, and passes parameters taken from Vector argv
   */
  public Object callFunction(String name, Vector argv) throws ScriptException
  {
    // lookup already falls back to the host, so function is null only when no table holds the name
    // and the host's lookup also gives null. The call then goes to host.callExternal, and any
    // exception from it becomes a fail.
    Object function = lookup(name);
    if (function == null)
    {
      try
      {
        return host.callExternal(name, argv);
      }
      catch (Exception e)
      {
        fail(e.getMessage());
        return null;
      }
    }
    else if (!inCall)
    {
      return invokeFunction(function, argv);
    }
    return null;
  }

  /*
   * calls the function object fn, and passes parameters taken from Vector argv
   */
  public Object invokeFunction(Object fn, Vector argv) throws ScriptException
  {
    FunctionObject func;
    Hashtable localVariables;
    Object retVal = null;
    // A null function yields null without running anything; any other value that is not a
    // FunctionObject fails.
    if (fn != null)
      if (fn instanceof FunctionObject)
        func = (FunctionObject) fn;
      else
      {
        fail(fn + " is not a function");
        return null;
      }
    else
    {
      return null;
    }

    // Missing arguments fail and extra ones are ignored: f(a, b) called with 1, 2, 3 binds a=1 and
    // b=2, by position, in a fresh locals table.
    if (func.params.size() > argv.size())
    {
      fail("Expected " + func.params.size() + " parameters, Found " + argv.size());
    }
    localVariables = new Hashtable();
    for (int i = 0; i < func.params.size(); i++)
      localVariables.put(func.params.elementAt(i), argv.elementAt(i));

    // The child's globals are the top-level table whichever interpreter makes the call, so a body
    // sees its own locals and the top-level names but not its caller's locals.
    ScriptInterpreter child;
    // if we are not in local environment, pass parent variables
    // to the child interpreter.
    if (this.globals == this.variables)
      child = new ScriptInterpreter(host, localVariables, this.variables);
    else
      child = new ScriptInterpreter(host, localVariables, this.globals);
    // The caller's this is among its locals in a nested call, so it is passed on.
    if (variables.containsKey("this"))
      localVariables.put("this", variables.get("this"));

    // The child moves the shared cursor, so the caller's line is saved and restored after the body
    // has run.
    int oldCursor = source.getCursor();
    child.setSource(source);
    // The function body runs in a child interpreter that shares the same source buffer, between
    // the line after startPos and the line before endPos. The cursor is restored afterwards so the
    // caller resumes where it left off. inCall is cleared again also when the body fails.
    inCall = true;
    try
    {
      retVal = child.evaluate(func.startPos + 1, func.endPos - 1);
    }
    finally
    {
      inCall = false;
    }
    source.setCursor(oldCursor);

    return retVal;
  }

  /**
   * Copies every property of orig onto dest, overwriting properties of the same name.
   */
  private void copyProperties(ScriptEnvironment dest, ScriptEnvironment orig)
  {
    Enumeration e = orig.listVariables();

    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      dest.setVariable(key, orig.getVariable(key));
    }
  }


  /*
   * Calls a function assuming that '(' is the current token
   */
  private Object callFunctionNamed(String functionName) throws ScriptException
  {
    // The current token must be the one opening the argument list; parseArgsAndCall's first
    // nextToken steps past it.
    return parseArgsAndCall(null, functionName);
  }

  private Object parseArgsAndCall(Object object, String method) throws ScriptException
  {

    // Arguments are gathered as in parseNewExpression, leaving the token on the closing 41, which
    // the caller steps past.
    Vector args = new Vector(4);

    do
    {
      nextToken();
      if (token.tokenType == 44)
        nextToken();
      else if (token.tokenType == 41)
      {
        break;
      }
      Object param = parseExpression();
      args.addElement(param);
    }
    while (token.tokenType == 44);

    // callMethod tries, in order: reserved names (toJSON, getField, parseInt and parseFloat for
    // any receiver; setField, keys and copyAttributesFrom for ScriptEnvironments), Vector methods,
    // string methods on the toString text of any other non-null receiver, evalJSON, and finally a
    // user function. A reserved name therefore shadows a script method of the same name, and an
    // unknown method on a Vector or String ends in fail.
    return callMethod(object, method, args);
  }

  /*
   * The method to implement builtin methods
   */
  public Object callMethod(Object object, String method, Vector args) throws ScriptException
  {

    /*
     * check and call reserved method names
     */
    if (method.equals("toJSON"))
    {
      return toJsonString(object);
    }
    else if (method.equals("getField"))
    {
      // getField reads through getIndexed, so on a Vector the first argument may be an Integer
      // index or "length".
      return getIndexed(object, args.elementAt(0));
    }
    else if (method.equals("setField") && object instanceof ScriptEnvironment)
    {
      this.setIndexed(object, args.elementAt(0), args.elementAt(1));
    }
    else if (method.equals("keys") && object instanceof ScriptEnvironment)
    {
      Vector keys = new Vector();
      Enumeration e = ((ScriptEnvironment) object).listVariables();
      while (e.hasMoreElements())
        keys.addElement(e.nextElement());

      return keys;
    }

    else if (method.equals("copyAttributesFrom") && object instanceof ScriptEnvironment)
    {

      Object from = args.elementAt(0);
      if (from instanceof ScriptEnvironment)
        copyProperties((ScriptEnvironment) object, (ScriptEnvironment) from);
      else fail("Error," + from + " is not an object");
      return object;

    }
    else if (method.equals("parseInt"))
    {
      String s = args.elementAt(0).toString();
      try
      {
        // A second argument is the radix, so parseInt("ff", 16) gives 255; any parse failure
        // returns null instead of failing.
        if (args.size() == 2)
          return new Integer(Integer.parseInt(s, toInt(args.elementAt(1))));
        else return new Integer(toInt(s));
      }
      catch (Exception e)
      {
        return null;
      }
    }
    else if (method.equals("parseFloat"))
    {
      String s = args.elementAt(0).toString();
      try
      {
             // Text is parsed with Float.parseFloat; unparsable text returns null.
             return(toFloat(s));
      }
      catch (Exception e)
      {
        return null;
      }
    }
    ///  VECTOR METHODS ///////
    else if (object instanceof Vector)
    {
      Vector objV = (Vector) object;
      // These Vector methods change the receiver itself, except join and slice, which build new
      // values.
      if (method.equals("reverse"))
      {
        int size = objV.size();
        for (int i = 0; i < size / 2; i++)
        {
          Object aux = objV.elementAt(i);
          objV.setElementAt(objV.elementAt(size - i - 1), i);
          objV.setElementAt(aux, size - i - 1);

        }
        return objV;
      }
      else if (method.equals("pop"))
      {
        // Here and in shift, an empty array gives UNDEFINED rather than failing.
        if (objV.size() > 0)
        {
          Object res = objV.lastElement();
          objV.removeElementAt(objV.size() - 1);
          return res;
        }
        else return UNDEFINED;
      }
      else if (method.equals("shift"))
      {
        if (objV.size() > 0)
        {
          Object res = objV.elementAt(0);
          objV.removeElementAt(0);
          return res;
        }
        else return UNDEFINED;
      }
      else if (method.equals("concat"))
      {
        // The argument's elements are appended to the receiver, which is then returned, so
        // a.concat(b) also changes a.
        Vector added = (Vector) args.elementAt(0);
        for (int i = 0; i < added.size(); i++)
        {
          objV.addElement(added.elementAt(i));
        }
        return objV;
      }
      else if (method.equals("join"))
      {
        StringBuffer sb = new StringBuffer();
        // Elements are converted with toString and joined with "," unless a separator is given.
        String separator = ",";
        if (args.size() > 0)
          separator = args.elementAt(0).toString();
        for (int i = 0; i < objV.size(); i++)
        {
          sb.append(objV.elementAt(i).toString());
          if (i < objV.size() - 1)
            sb.append(separator);
        }
        return sb.toString();
      }
      else if (method.equals("push"))
      {
        for (int i = 0; i < args.size(); i++)
        {
          objV.addElement(args.elementAt(i));
        }
        return objV;
      }
      else
      if (method.equals("slice"))
      {
        // Both bounds are required; the end is exclusive and clipped to the size, so [a, b,
        // c].slice(1, 5) gives [b, c].
        int start = toInt(args.elementAt(0));
        int end = toInt(args.elementAt(1));
        Vector slice = new Vector();
        for (int i = start; i < end && i < objV.size(); i++)
        {
          slice.addElement(objV.elementAt(i));
        }
        return slice;
      }
      else if (method.equals("sort"))
      {
        Object arg = null;
        // Exactly one argument is taken as the compare function; otherwise lessThan orders the
        // elements.
        if (args.size() == 1)
        {
          arg = args.elementAt(0);
        }
        return sortVector(objV, arg);
      }
      else if (method.equals("splice"))
      {
        // For [a, b, c, d].splice(1, 3, x), elements 1 and 2 are removed, leaving [a, d], and x is
        // inserted at 1, giving [a, x, d].
        int start = toInt(args.elementAt(0));
        int end = toInt(args.elementAt(1));

        // Deletes end - start elements starting at start (the second argument is an end index, not a
        // count) and then inserts any further arguments at start.
        for (int i = start; i < end && start < objV.size(); i++)
        {
          objV.removeElementAt(start);
        }

        for (int i = 0; i < args.size() - 2; i++)
        {
          objV.insertElementAt(args.elementAt(i + 2), start + i);
        }
        return objV;
      }
    }
    else if (object != null)
    {
      // Any other non-null receiver is handled through its toString text. A ScriptEnvironment
      // receiver also passes here, so a method named like one of the string methods below is
      // answered from the object's text, not from its property.
      String str = object.toString();

      //////////  STRING METHODS //////////
      if (method.equals("indexOf"))
      {
        String tofind = (String) args.elementAt(0);
        int fromIndex = 0;
        if (args.size() > 1)
          fromIndex = toInt(args.elementAt(1));
        return new Integer(str.indexOf(tofind, fromIndex));
      }
      else if (method.equals("lastIndexOf"))
      {

        String tofind = (String) args.elementAt(0);

        if (args.size() < 2)
        {
          // Without a start position the search covers the whole string.
          return new Integer(lastIndexOf(str, tofind, str.length()));
        }
        int from = toInt(args.elementAt(1));
        return new Integer(lastIndexOf(str, tofind, from));
      }
      else if (method.equals("substr"))
      {
        // The second argument is an end index, as in String.substring, not a length:
        // "hello".substr(1, 3) gives "el".
        int start = toInt(args.elementAt(0));

        if (args.size() > 1)
        {
          int end = toInt(args.elementAt(1));
          return new String(str.substring(start, end));
        }
        return new String(str.substring(start));
      }
      else if (method.equals("concat"))
      { // method concatenation
        StringBuffer sb = new StringBuffer(str);
        for (int i = 0; i < args.size(); i++)
        {
          sb.append(args.elementAt(i).toString());
        }
        return sb.toString();
      }
      else if (method.equals("split"))
      {
        int argCount = args.size();
        if (argCount == 0)
          return str;
        // With a limit, the result is cut or padded with null elements to that size:
        // "a,b,c".split(",", 2) gives [a, b], and a limit of 5 adds two nulls. With no arguments,
        // the string itself is returned.
        Vector pieces = split(str, toText(args.elementAt(0)));
        if (argCount == 2)
        {
          int limit = toInt(args.elementAt(1));
          pieces.setSize(limit);
        }
        return pieces;
      }
      else if (method.equals("charAt"))
      {
        int index = toInt(args.elementAt(0));
        // Returns the character's numeric code as an Integer, whereas indexing a string through
        // getIndexed gives a one-character String.
        return new Integer(str.charAt(index));
      }
      else if (method.equals("toUpperCase"))
      {
        return str.toUpperCase();
      }
      else if (method.equals("toLowerCase"))
      {
        return str.toLowerCase();
      }
    }
//////////////  END STRING METHODS /////////////////

    if (method.equals("evalJSON"))
    {
      // evalJSON parses the receiver with parseValue when it is a String, and the first argument
      // otherwise.
      if (object instanceof String)
        return parseValue(((String) object));
      else return parseValue(((String) args.elementAt(0)));
    }
    else if (object != null && !(object instanceof ScriptEnvironment))
    {
      // A non-null receiver that is not a ScriptEnvironment and matched no built-in method fails
      // here.
      fail(object + " is not an object...., can not access to " + method);
      return null;
    }

    if (args == null)
      args = new Vector();

    // USER DECLARED METHODS GO HERE /////////

    if (object == null)
    {
      // With no receiver this is a plain call, resolved by callFunction through the tables and
      // then the host.
      return callFunction(method, args);
    }
    else
    {
      Object result;
      Object function;
      // The receiver is bound as this around the call, and the previous binding is restored or
      // removed afterwards. A property holding a function is invoked directly; when the object has
      // no such property, the object's own callFunction handles the name.
      Object savedThis = lookup("this");
      declareVariable("this", object);
      function = ((ScriptEnvironment) object).getVariable(method);
      if (function == null)
        result = ((ScriptEnvironment) object).callFunction(method, args);
      else
      {
        result = invokeFunction(function, args);
      }
      if (savedThis != null)
      {
        declareVariable("this", savedThis);
      }
      else removeVariable("this");
      return result;
    }
  }

  /*
   * parse a function, save the function parameters and its contents.
   * The function content not contain evaluation of the contents but
   * saving the line numbers of the beginning and the end of the function body.
   */
  private Object parseFunctionLiteral() throws ScriptException
  {
    // Records the definition instead of running it. startPos is the line of the keyword, and
    // endPos is the line reached after skipStatement passes over the body; invokeFunction later
    // runs the lines strictly between.
    FunctionObject fn = new FunctionObject(this);
    String name;
    fn.startPos = source.getCursor();
    nextToken();

    // A 9600 token before the parameter list is the function's name. Without one the function is
    // nameless and is only returned, which is how a function literal inside parseExpression gets
    // its value.
    if (token.tokenType == 9600)
    {
      name = (String) token.tokenValue;
      nextToken();
    }
    else name = "Anonymous";
    if (token.tokenType != 40)
    {
      fail("Expected (");
    }
    nextToken();
    // Parameters must be 9000 identifiers, optionally separated by 44 tokens; anything else fails.
    while (token.tokenType != 41)
    {
      String varName;
      if (token.tokenType == 9000)
      {
        varName = (String) token.tokenValue;
        fn.params.addElement(varName);
      }
      else fail("Expected function parameter name identifier");
      nextToken();
      if (token.tokenType == 44)
      {
        nextToken();
      }
    }
    nextToken();
    skipStatement();
    fn.endPos = source.getCursor();
    // A named function goes into the current locals, which at top level is the global table, so a
    // function declared inside a body exists only for that call. The name Anonymous counts as no
    // name.
    if (!"Anonymous".equals(name))
      variables.put(name, fn);
    return fn;
  }

  /*
   * Will parse an expression until an ending token is reached
   * (usually ';')
   */
  private Object parseExpression() throws ScriptException
  {
    // Builds a tree of Node objects as tokens arrive and evaluates it once a token that is neither
    // operand nor operator ends the expression; that token is left current for the caller. An
    // operator node holds its left operand in parent and its right operand in left, while right
    // links each node up toward its enclosing operator, which is how evalTree reads them. neg and
    // not record a leading 10600 or 11800 seen where an operand was expected, and they apply to
    // the next operand.
    Node current = null;
    boolean exitMethod = false;
    boolean neg = false;
    boolean not = false;
    boolean expectOperand = true;

    while (exitMethod == false)
    {
      switch (token.tokenType)
      {

        //parenthesis, evaluate as a single value
        case 40:
        {
          // The inner call stops on the closing token without consuming it, and the skipSeparator
          // after the switch steps past it. A pending neg or not applies to the whole
          // parenthesized value, so -(2 + 3) gives -5.
          nextToken();
          Object res = parseExpression();
          if (not)
            res = toBoolean(res) ? FALSE : TRUE;
          if (neg)
            res = negate(res);
          not = neg = false;
          Node node = new Node();
          node.value = res;
          node.type = Node.TYPE_VALUE;

          if (current != null)
          {
            if (current.parent == null)
            {
              current.parent = node;
              node.right = current;
              current = node;
            }
            else if (current.left == null)
            {
              current.left = node;
              node.right = current;
              current = node;
            }
          }
          else current = node;
          expectOperand = false;
          break;
        }

        case 46:
        {
          System.out.println("dot dans eval tree");
        }
        //closing token, exit loop
        default:
        {
          // Any other token ends the expression without being consumed, for example 9300, 41, 44,
          // 93 or 10125.
          exitMethod = true;
          break;
        }

        case 91:
        case 123:
        case 9000:
        case 9100:
        case 9150:
        case 9500:
        case 9600:
        case 9650:
        case 9900:
        case 11910:
        case 11930:
        {

          Object obj = null;
          Node node;
          node = new Node();

          node.type = Node.TYPE_VALUE;
          switch (token.tokenType)
          {
            case 91:
            {
              obj = parseArrayLiteral();
              break;
            }

            case 123:
            {
              obj = parseObjectLiteral();
              break;
            }

            case 9000:
            {
              // After a 11920 member operator, the identifier is a property name read from the
              // left operand's value. In a chain such as a.b.c, the left operand of the second
              // operator is the first operator node, so that node's right operand, the value
              // already fetched for b, is used.
              if (current != null && ((Integer) current.value).intValue() == 11920)
              {
                if (current.parent.type == Node.TYPE_NONE)
                  obj = getIndexed((current.parent.left.value), token.tokenValue);
                else obj = getIndexed(current.parent.value, token.tokenValue);
              }
              else
              {
                // A plain identifier comes from the tables when declared and otherwise from the
                // host, whose errors become fails.
                if (isDeclared((String) token.tokenValue))
                {
                  obj = lookup((String) token.tokenValue);
                }
                else
                {
                  try
                  {
                    obj = host.lookupExternal((String) token.tokenValue);
                  }
                  catch (Exception e)
                  {
                    fail(e.getMessage());
                  }
                }
              }
              break;
            }

            case 9100:
            {
              obj = token.tokenValue;
              break;
            }

            case 9150:
            {
              obj = token.tokenValue;
              break;
            }

            case 9500:
            {
              obj = token.tokenValue;
              break;
            }

            case 9600:
            {
              Object receiver = null;
              String functionName = (String) token.tokenValue;
              // Following a member operator, the name is called as a method: the left side is
              // evaluated as the receiver, so s.indexOf("x") calls indexOf on s.
              if (current != null && current.parent != null && ((Integer) current.value).intValue() == 11920)
              {
                receiver = evalTree(current.parent);
              }
              nextToken();
              obj = parseArgsAndCall(receiver, functionName);
              break;
            }

            // indexed access: name[index]
            case 9650:
            {
              String arrayName = (String) token.tokenValue;
              // The two nextToken calls step over the name and the opening bracket.
              // parseExpression reads the index and stops on the closing bracket, which the
              // skipSeparator after the switch passes.
              nextToken();
              nextToken();
              Object index = parseExpression();
              try
              {
                // Only operators ranked at or above 29, namely 11920 and 11800, make this a member
                // access: o.list[1] reads property list from o's value and then element 1.
                // Otherwise the name is resolved as a variable and indexed.
                if (current != null && precedence(9650) <= precedence(((Integer) current.value).intValue()))
                {
                  if (current.parent.type == Node.TYPE_NONE)
                    obj = getIndexed(current.parent.left.value, arrayName);
                  else obj = getIndexed(current.parent.value, arrayName);
                  obj = getIndexed(obj, index);
                }
                else obj = resolveMember(arrayName, index);
              }
              catch (Exception e)
              {
                fail(e.getMessage());
              }
              break;
            }

            case 9900:
            {
              obj = parseFunctionLiteral();
              // A function literal ends the expression, and the token after it is not stepped over
              // here.
              exitMethod = true;
              break;
            }

            case 11910:
            {
              obj = parseNewExpression();
              break;
            }

            case 11930:
            {
              obj = null;
              break;
            }
          }

          // A pending not or minus applies to this operand only, so in !a == b the not binds to a.
          if (not)
          {
            if (toBoolean(obj))
              obj = FALSE;
            else obj = TRUE;
          }

          if (neg)
          {
            obj = negate(obj);
          }
          not = neg = false;

          node.value = obj;
          // After an operator, the new value becomes that operator's right operand, held in its
          // left field, and the value's right field points back to the operator so the root can be
          // found later.
          if (current != null)
          {
            if (current.parent == null)
            {
              current.parent = node;
              node.right = current;
              current = node;
            }
            else if (current.left == null)
            {
              current.left = node;
              node.right = current;
              current = node;
            }
          }
          else current = node;
          expectOperand = false;
          break;
        }

        // operators
        case 10500:
        case 10600:
        case 10700:
        case 10800:
        case 10850:
        case 10900:
        case 11000:
        case 11100:
        case 11200:
        case 11300:
        case 11500:
        case 11600:
        case 11700:
        case 11800:
        case 11920:
        {
          // Where an operand was expected, 10600 and 11800 act as unary prefixes and any other
          // operator fails, which also stops an expression from starting with a binary operator.
          if (expectOperand)
          {
            if (token.tokenType == 10600)
            {
              neg = true;
            }
            else if (token.tokenType == 11800)
            {
              not = true;
            }
            else fail("Expected expression");
            break;
          }
          Node node = new Node();
          node.type = Node.TYPE_NONE;
          node.value = new Integer(token.tokenType);

          // Placement by precedence. In 1 + 2 * 3, * ranks above +, so it takes 2 as its left
          // operand and becomes the right operand of +: 1 + (2 * 3) = 7. In 2 * 3 + 1, + ranks at
          // or below *, so the * node becomes the left operand of +: (2 * 3) + 1 = 7. Equal ranks
          // group from the left, so 8 - 2 - 1 gives 5.
          if (current.right != null)
          {
            if (precedence(token.tokenType) <= precedence(((Integer) current.right.value).intValue()))
            {
              node.right = current.right.right;
              node.parent = current.right;
              if (current.right.right != null)
              {
                current.right.right.left = node;
              }
              current.right = node;
              current = node;
            }
            else
            {
              current.right.left = node;
              node.parent = current;
              node.right = current.right;
              current.right = node;
              current = node;
            }
          }
          else
          {
            node.parent = current;
            current.right = node;
            current = node;
          }

          expectOperand = true;
          break;
        }

        case 11940:
        case 11950:
          // Increment and decrement tokens end the expression without being consumed.
          exitMethod = true;
          break;
      }
      if (!exitMethod)
        skipSeparator();
    }
    // An expression with no operand fails; otherwise the walk up the right links finds the root to
    // evaluate.
    if (current == null)
      fail("Missing Expression");
    while (current.right != null)
    {
      current = current.right;
    }
    return evalTree(current);
  }

  private int precedence(int operator)
  {
    return ((Integer) operatorPrecedence.get(new Integer(operator))).intValue();
  }

  /*
   * Evaluate the calculation tree
   */
  private Object evalTree(Node node) throws ScriptException
  {
    // Value nodes return their value; operator nodes evaluate both sides before applying the
    // operator, so && and || always evaluate both operands.
    Object left;
    Object right;

    if (node.type == Node.TYPE_VALUE)
    {
      return node.value;
    }

    left = evalTree(node.parent);
    right = evalTree(node.left);


    switch (((Integer) node.value).intValue())
    {
      case 10500: // +
        return add(left, right);

      case 10600: // -
        return subtract(left, right);

      case 10700: // *
        return multiply(left, right);

      case 10800: // /
        return divide(left, right);

      case 10850: // %
        return modulo(left, right);

      case 10900:
      {
        return logicalAnd(left, right);
      }
      case 11000:
      {
        return logicalOr(left, right);
      }
      case 11100:
      { // if objects are equal returns true, else returns false
        return equalValues(left, right);
      }
      case 11200:
      {
        return notEqual(left, right);
      }
      case 11300:
      {
        return greaterThan(left, right);
      }
      case 11500:
      {
        return lessThan(left, right);
      }
      case 11600:
      {
        return greaterOrEqual(left, right);
      }
      case 11700:
      {
        return lessOrEqual(left, right);
      }
      case 11800:
      {
        // The not operator uses only its right operand.
        if (toBoolean(right))
          return FALSE;
        else return TRUE;
      }
      case 11920:
      {
        // The property value was already fetched into the right operand while parsing, so member
        // access just passes it on.
        return evalMemberAccess(left, right);
      }

      case 11940:
        return add(left, ScriptInterpreter.ONE);

      case 11950:
        return subtract(left, ScriptInterpreter.ONE);

    }
    return null;
  }

  /**
   * Common test for the comparable objects
   */
  public boolean isComparableType(Object a, Object b)
  {
    // Returns false only when neither value is of the listed types.
    if (
            !(a instanceof String | b instanceof String)
                    && !(a instanceof Vector)                    && !(b instanceof Vector)
                    && !(a instanceof Float)       && !(b instanceof Float)
                    && !(a instanceof Boolean)     && !(b instanceof Boolean)
                    && !(a instanceof Integer)     && !(b instanceof Integer)
                    && !(a instanceof Long)        && !(b instanceof Long)
                    && !(a instanceof ScriptEnvironment) && !(b instanceof ScriptEnvironment))
    {
      // For example, null compared with null lands here, so the ordering operators then fail.
      return false;
    }
    else return true;
  }

  public Object evalMemberAccess(Object left, Object right) throws ScriptException
  {
    return right;
  }

  public Object negate(Object obj) throws ScriptException
  {
    // Only Integer and Float values can be negated; a Long fails.
    if (obj instanceof Integer)
    {
      return new Integer(-((Integer) obj).intValue());
    }
    else if (obj instanceof Float)
    {
      return new Float(-((Float) obj).floatValue());
    }
    else fail("Type mistmatch for unary -");

    return null;
  }

  public Object add(Object a, Object b) throws ScriptException
  {
    // summing object + null is invalid
    if ((a == null || b == null) && !(a instanceof String) && !(b instanceof String))
      fail("One operator null for evalplus");

    // Integer + Integer stays Integer and wraps on overflow, and a Long with an Integer goes
    // through long arithmetic and toNumber. After those cases, a String on either side
    // concatenates, so "a" + 1 gives "a1" and "a" + null gives "anull"; mixes with Float give
    // Float.
    if (a instanceof Integer && b instanceof Integer)
    {
      return new Integer(((Integer) a).intValue() + ((Integer) b).intValue());
    }
    else if (isLong(a, b))
    {
      return toNumber(toLong(a) + toLong(b));
    }
    else if ((a instanceof String) || (b instanceof String))
    {
      return new String("" + a + b);
    }
    else if (a instanceof Float && b instanceof Integer)
    {
      return new Float(((Float) a).floatValue() + ((Integer) b).intValue());
    }
    else if (a instanceof Integer && b instanceof Float)
    {
      return new Float(((Integer) a).intValue() + ((Float) b).floatValue());
    }
    else if (a instanceof Float && b instanceof Float)
    {
      return new Float(((Float) a).floatValue() + ((Float) b).floatValue());
    }
    else fail("Type Mismatch for operator +");
    return null;
  }

  public Object subtract(Object a, Object b) throws ScriptException
  {
    // Same type rules as add, without the String case; any other pair fails.
    if (a instanceof Integer && b instanceof Integer)
    {
      return new Integer(((Integer) a).intValue() - ((Integer) b).intValue());
    }
    else if (isLong(a, b))
    {
      return toNumber(toLong(a) - toLong(b));
    }
    else if (a instanceof Float && b instanceof Integer)
    {
      return new Float(((Float) a).floatValue() - ((Integer) b).intValue());
    }
    else if (a instanceof Integer && b instanceof Float)
    {
      return new Float(((Integer) a).intValue() - ((Float) b).floatValue());
    }
    else if (a instanceof Float && b instanceof Float)
    {
      return new Float(((Float) a).floatValue() - ((Float) b).floatValue());
    }
    else fail("Type Mismatch for operator -");
    return null;
  }

  public Object multiply(Object a, Object b) throws ScriptException
  {
    // Type rules as in subtract.
    if (a instanceof Integer && b instanceof Integer)
    {
      return new Integer(((Integer) a).intValue() * ((Integer) b).intValue());
    }
    else if (isLong(a, b))
    {
      return toNumber(toLong(a) * toLong(b));
    }
    else if (a instanceof Float && b instanceof Integer)
    {
      return new Float(((Float) a).floatValue() * ((Integer) b).intValue());
    }
    else if (a instanceof Integer && b instanceof Float)
    {
      return new Float(((Integer) a).intValue() * ((Float) b).floatValue());
    }
    else if (a instanceof Float && b instanceof Float)
    {
      return new Float(((Float) a).floatValue() * ((Float) b).floatValue());
    }
    else fail("Type Mismatch for operator *");
    return null;
  }

  public Object modulo(Object a, Object b) throws ScriptException
  {
    // Only Integer and Long operands are accepted; Float operands fail.
    if (a instanceof Integer && b instanceof Integer)
    {
      return new Integer(((Integer) a).intValue() % ((Integer) b).intValue());
    }
    else if (isLong(a, b))
    {
      return toNumber(toLong(a) % toLong(b));
    }
    else
      fail("Type Mismatch for operator %");
    return null;
  }

  public Object logicalAnd(Object v1, Object v2) throws ScriptException
  {
    // Both operands are already evaluated, and toBoolean decides each one, so 1 && "true" is TRUE.
    if (toBoolean(v1) && toBoolean(v2))
    {
      return TRUE;
    }
    else return FALSE;
  }

  public Object logicalOr(Object v1, Object v2) throws ScriptException
  {
    if (toBoolean(v1) || toBoolean(v2))
    {
      return TRUE;
    }
    else return FALSE;
  }

  public Object divide(Object a, Object b) throws ScriptException
  {
    // Integer division truncates, so 7 / 2 gives 3, and a zero Integer divisor throws
    // ArithmeticException. A Float operand gives a Float result, so 7 divided by Float 2.0 gives
    // 3.5.
    if (a instanceof Integer && b instanceof Integer)
    {
      return new Integer(((Integer) a).intValue() / ((Integer) b).intValue());
    }
    else if (isLong(a, b))
    {
      return toNumber(toLong(a) / toLong(b));
    }
    else if (a instanceof Float && b instanceof Integer)
    {
      return new Float(((Float) a).floatValue() / ((Integer) b).intValue());
    }
    else if (a instanceof Integer && b instanceof Float)
    {
      return new Float(((Integer) a).intValue() / ((Float) b).floatValue());
    }
    else if (a instanceof Float && b instanceof Float)
    {
      return new Float(((Float) a).floatValue() / ((Float) b).floatValue());
    }
    else fail("Type Mismatch for operator /");
    return null;
  }

  public static Object equalValues(Object a, Object b) throws ScriptException
  {
    // null on either side is never equal, not even null to null. If either side is a String, both
    // are compared as text, so 1 == "1" is TRUE; Vectors are equal when their sizes match and each
    // pair of elements is equal.
    if (a == null || b == null)
      return FALSE;
    else if (!(a instanceof String) && !(b instanceof String))
    {
      if (a instanceof Vector && b instanceof Vector)
      {
        Vector vecA = (Vector) a;
        Vector vecB = (Vector) b;
        if (vecA.size() == vecB.size())
        {
          for (int i = 0; i < vecA.size(); i++)
          {
            if (equalValues(vecA.elementAt(i), vecB.elementAt(i)).equals(FALSE))
            {
              return FALSE;
            }
          }
          return TRUE;
        }
        else return FALSE;
      }
      else if ((a instanceof Float && b instanceof Integer) || (a instanceof Integer && b instanceof Float))
      {
        // A Float and an Integer are compared by value, so 2.0 == 2.
        return (toFloat(a).floatValue() == toFloat(b).floatValue()) ? TRUE : FALSE;
      }
      else if (a.equals(b))
      {
        return TRUE;
      }
      else
      {
        return FALSE;
      }
    }
    else
    { // we have one or more strings
      return (a.toString().equals(b.toString())) ? TRUE : FALSE;
    }
  }

  public Boolean lessThan(Object a, Object b) throws ScriptException
  {
    // Integers, Longs and Floats are compared as numbers, and a Float against a String parses the
    // String, so 1.5 < "2" is TRUE. Two Strings compare lexicographically. A comparable pair
    // matching none of these cases, such as two Booleans, gives FALSE.
    if (isComparableType(b, a))
    {
      if (a instanceof Integer && b instanceof Integer)
      {
        if (((Integer) a).intValue() < ((Integer) b).intValue())
          return TRUE;
        else return FALSE;
      }
      else if (isLong(a, b))
      {
        return (toLong(a) < toLong(b)) ? TRUE : FALSE;
      }
      else if (a instanceof Float || b instanceof Float)
      {
        return (toFloat(a).floatValue() < toFloat(b).floatValue()) ? TRUE : FALSE;
      }
      else if (a instanceof String && b instanceof String)
      {
        if (((String) a).compareTo((String) b) < 0)
          return TRUE;
        else return FALSE;
      }
    }
    else fail("Type Mismatch for operator < or >");
    return FALSE;
  }

  public Object lessOrEqual(Object a, Object b) throws ScriptException
  {
    if (isComparableType(b, a))
    {
      // Equality by equalValues is tried first, then lessThan.
      if (equalValues(a, b) == TRUE)
        return TRUE;
      else return lessThan(a, b);
    }
    else
      fail("Type Mismatch for operator <=");
    return null;
  }

  public Object greaterThan(Object a, Object b) throws ScriptException
  {
    // greaterThan is the negation of lessOrEqual, so any comparable pair that is neither equal nor
    // less counts as greater.
    if (lessOrEqual(a, b).equals(FALSE))
      return TRUE;
    else return FALSE;
  }

  public Object greaterOrEqual(Object a, Object b) throws ScriptException
  {
    if (isComparableType(b, a))
    {
      if (equalValues(a, b) == TRUE)
        return TRUE;
      else return greaterThan(a, b);
    }
    else
      fail("Type Mismatch for operator >=");
    return null;
  }

  public Object notEqual(Object a, Object b) throws ScriptException
  {
    // null on either side always counts as not equal. Unlike equalValues, an Integer and a String
    // are compared with equals, so 1 != "1" is TRUE; only Boolean and String pairs are compared as
    // text.
    if (a == null || b == null)
    {
      return TRUE;
    }
    else if ((((a instanceof Boolean) && (b instanceof String))) || ((a instanceof String) && (b instanceof Boolean)))
    {
      //declare both objects as String and compare
      return a.toString().equals(b.toString()) ? FALSE : TRUE;
    }
    else if ((a instanceof Float && b instanceof Integer) || (a instanceof Integer && b instanceof Float))
    {
      return equalValues(a, b) == TRUE ? FALSE : TRUE;
    }
    if (!a.equals(b))
    {
      return TRUE;
    }
    else return FALSE;
  }

  public boolean executeIf(boolean elseF, boolean elseif) throws ScriptException, ParseAbort
  {
    boolean expr;

    // The keyword is stepped over, and the next token must open the condition.
    nextToken();

    if (token.tokenType != 40)
    {
      fail("missing '('");
    }
    try
    {
      nextToken();
      // The condition must evaluate to a Boolean; any other value, such as the Integer 1, fails
      // instead of being converted.
      expr = ((Boolean) parseExpression()).booleanValue();
    }
    catch (ClassCastException e)
    {
      fail("If condition needs to be an boolean ");
      return false;
    }
    if (token.tokenType != 41)
    {
      fail("missing ')'");
    }
    else
    { // skip ')'
      nextToken();
    }

    // Whichever branch runs, the token after the first branch is checked for 9850 or 9851. When
    // one is present, the statement after it is skipped if the condition held and run otherwise.
    if (expr)
    {
      executeStatement();
      // we found an else or else if and the expression result was true, so skip
      // the else branch
      nextToken();
      if ((token.tokenType == 9850) || token.tokenType == 9851)
      {
        nextToken();
        skipStatement();
      }
    }
    else
    {
      skipStatement();
      nextToken();
      if (token.tokenType == 9850 || token.tokenType == 9851)
      {
        nextToken();
        executeStatement();
      }
    }
    return expr;
  }

  /*
   * Skips a statement or a block without executing it.
   */
  private void skipStatement() throws ScriptException
  {
    // Advances without executing until the end of a statement. A block is skipped recursively to
    // its closing 10125, which is rewritten to 9300 as in executeBlock; any other statement ends
    // on the next 9300 or a 10125. End of input before that fails, naming the line where skipping
    // began.
    int line = source.getCursor();

    do
    {
      // was a block
      if (token.tokenType == 123)
      {
        do
        {
          nextToken();
          if (token.tokenType == 9200)
            fail("SkipBlock:Error while trying to close block! started on line:" + line);
          if (token.tokenType != 10125)
          {
            skipStatement();
          }
        }
        while (token.tokenType != 10125);
        token.tokenType = 9300;
        return;
      }
      if (token.tokenType == 9200)
        fail("Error while parsing statment at line " + line);
      nextToken();
      if (token.tokenType == 10125)
        return;
    }
    while (token.tokenType != 9300);
  }

  private void executeIfKeyword() throws ScriptException, ParseAbort
  {
    executeIf(false, false);
  }

  private void executeWhile() throws ScriptException, ParseAbort
  {
    Boolean expr;
    // pos is the line holding the loop keyword. Each pass restarts the tokenizer on that line with
    // rewind, steps over the keyword and the opening token, and re-parses the condition, which
    // must be a Boolean. When the condition is false, the body is skipped and the loop ends.
    int pos = source.getCursor();
    do
    {
      nextToken();

      nextToken();
      expr = (Boolean) parseExpression();

      if (token.tokenType != 41)
      {
        fail("missing ')'");
      }

      nextToken();

      if (!expr.booleanValue())
      {
        skipStatement();
        return;
      }
      executeStatement();

      // Back to the loop's line for the next check; a return inside the body leaves through
      // ParseAbort instead.
      source.setCursor(pos);
      rewind();
    }
    while (true);
  }

  public void executeFor() throws ScriptException, ParseAbort
  {
    Boolean expr;
    boolean firstRun = true;
    // Each pass re-reads the header from the loop's line. For for (i = 0; i < 2; i++): pass one
    // runs i = 0, finds i < 2, runs the body, rewinds, skips the first two clauses and runs i++.
    // Pass two skips the initializer and does the same, and pass three finds i < 2 false, skips
    // the body and returns.
    int pos = source.getCursor();
    do
    {
      nextToken();

      nextToken();

      // the initializer only runs on the first pass
      if (firstRun)
      {
        executeStatement();
        firstRun = false;
      }
      else
        skipStatement();

      nextToken();

      expr = (Boolean) parseExpression();

      nextToken();

      if (!expr.booleanValue())
      {
        skipStatement();
        return;
      }
      // The third clause is stepped over to the body, then run after it from the loop's line.
      for (int depth = 0; depth > 0 || token.tokenType != 41; nextToken())
        depth += token.tokenType == 40 ? 1 : token.tokenType == 41 ? -1 : 0;
      // Counting parentheses lets the third clause contain calls; the loop stops on the 41 that
      // closes the header, and this nextToken steps past it to the body.
      nextToken();
      executeStatement();

      // Rewinding to the loop's line and skipping the keyword, the opening token, the initializer
      // and the condition brings the token to the third clause, which runs here, after the body;
      // the second rewind prepares the next pass.
      source.setCursor(pos);
      rewind();
      nextToken();
      nextToken();
      skipStatement();
      nextToken();
      skipStatement();
      nextToken();
      executeStatement();
      source.setCursor(pos);
      rewind();
    }
    while (true);

  }


  private void executeVar() throws ScriptException
  {
    // decType records the declaration kind: 10025 starts each name as UNDEFINED, 10300 as ZERO and
    // 10400 as an empty string. 10425 declares nothing, so its initializer is stored only when the
    // name already exists, since assign ignores unknown names.
    String name;
    Object value;
    int decType = 0;

    if (token.tokenType == 10300)
      decType = 10300;
    else if (token.tokenType == 10400)
      decType = 10400;
    else if (token.tokenType == 10425)
      decType = 10425;
    else if (token.tokenType == 10025)
      decType = 10025;
    else fail("Expected 'var'");

    do
    {

      // Each pass reads one name and an optional initializer; names are separated by 44, and the
      // statement ends at 9300 or end of input.
      nextToken();
      if (token.tokenType != 9000)
      {
        fail("Expected variable name identifier,");
      }
      name = (String) token.tokenValue;

      switch (decType)
      {

        case 10025:
        {
          declareVariable(name, UNDEFINED);
          break;
        }
        case 10300:
        {
          declareVariable(name, ScriptInterpreter.ZERO);
          break;
        }
        case 10400:
        {
          declareVariable(name, new String(""));
          break;
        }
      }
      nextToken();
      if (token.tokenType == 11900)
      {
        nextToken();
        value = parseExpression();
        assign(name, value);
      }
      else if (token.tokenType != 44 && token.tokenType != 9300)
      {
        fail("Expected ','");
      }
    }
    while (token.tokenType != 9300 && token.tokenType != 9200);
  }

  /*
   * During execution, if a fail method is called, it will
   * throw a ScriptException that contains a message and the
   * variable dump.
   */
  public void fail(String msg) throws ScriptException
  {
    // Always throws. errorInfo keeps the parts separately, while the message shows the failing
    // line marked between two lines on each side, then the current token, the locals and the
    // globals. It reads both token and source, so both must be set.
    errorInfo = new String[6];

    // message, line number, surrounding lines, current token and
    // variables are added to the message string
    String message;
    message = "";

    String curToken = token.toString();
    errorInfo[0] = msg;
    errorInfo[1] = new Integer(source.getCursor()).toString();
    errorInfo[2] = source.currentLine();
    errorInfo[3] = curToken;
    errorInfo[4] = variables.toString();
    if (globals != null)
    {
      errorInfo[5] = globals.toString();
    }
    message += "\n\t" + msg;
    int line = source.getCursor();
    message += "\n\t\t at line:" + line + " ";
    message += "\n\t\t\t  " + source.lineAt(line - 2);
    message += "\n\t\t\t  " + source.lineAt(line - 1);
    message += "\n\t\t\t> " + source.lineAt(line) + " <";
    message += "\n\t\t\t  " + source.lineAt(line + 1);
    message += "\n\t\t\t  " + source.lineAt(line + 2);
    message += "\n\t\t current token:" + curToken;
    message += "\n\t\t Variable dump:" + variables;
    if (globals != null)
      message += "\n\t\t Globals:" + globals;
    throw new ScriptException(message);
  }

  private void skipSeparator()
  {
    nextToken();
  }

  private void nextToken()
  {
    // Returns the next token that is not an end of line, so a statement can span source lines. An
    // end of line moves to the next buffer line while the cursor is before stopLine and becomes
    // 9200 once the cursor is at or past it. A 10010 token starts skipping mode, which consumes
    // tokens up to 10020 and makes the token after that current.
    if (token.tokenType == 10010 && !skipping)
    {
      if (token.tokenType == 10010)
        skipping = true;
      while (skipping)
        nextToken();
    }
    else
    {
      if (token.tokenType != 10020 && token.tokenType != 9200)
      {
        // 9301: end of line, move on to the next source line
        if (token.tokenType == 9301 && source.getCursor() < stopLine)
        {
          source.setCursor(source.getCursor() + 1);
          token.setSource(source.currentLine());
          token.nextToken();
        }
        else if (token.tokenType == 9301 && source.getCursor() >= stopLine)
        {
          token.tokenType = 9200;
        }
        else token.nextToken();
      }
      else
      {
        skipping = false;
        token.nextToken();
      }
    }
    // The step repeats when the token just read is an end of line, so callers never see one.
    if (token.tokenType == 9301)
      nextToken();
  }

  private void rewind()
  {
    // Reloads the tokenizer with the cursor's line and reads its first token; the loops call it
    // after moving the cursor back to their header line.
    token.setSource(source.currentLine());
    skipSeparator();
  }

  /*
   * The way the variable table works:
   * This table always contains data local to the current executing method.
   * If the variable name is not found locally, it checks in the
   * global table. It it's neither there, then it asks the
   * host class for them.
   */

  public void declareVariable(String name, Object value) throws ScriptException
  {
    // Always writes the current locals: at top level that is the global table, in a function body
    // only the call's own table.
    variables.put(name, value);
  }

  public Object lookup(String name) throws ScriptException
  {

    // Locals first, then globals, then the host, so the result for an unknown name is whatever
    // lookupExternal returns.
    if (variables.containsKey(name))
      return variables.get(name);
    else if (globals != null && globals.containsKey(name))
      return globals.get(name);
    else
      return host.lookupExternal(name);
  }

  public Object resolveMember(String variableName, Object index) throws ScriptException
  {
    // When lookup gives null, the host is asked again and its exceptions become fails. A non-null
    // index is then applied with getIndexed, so resolveMember("a", 2) reads element 2 of a.
    Object value = lookup(variableName);
    if (value == null)
    {
      try
      {
        value = host.lookupExternal(variableName);
      }
      catch (Exception e)
      {
        fail(e.getMessage());
      }
    }
    if (value != null && index != null)
      return getIndexed(value, index);
    else
      return value;
  }

  public void removeVariable(String name)
  {
    variables.remove(name);
  }

  public void assign(String name, Object value) throws ScriptException
  {
    // null is stored as UNDEFINED. The name is replaced in whichever table already holds it,
    // locals first; an undeclared name is left unset, so callers declare a new variable first.
    if (value == null)
    {
      value = UNDEFINED;
    }
    if (variables.containsKey(name))
    {
      variables.remove(name);
      variables.put(name, value);
    }
    else if (globals != null && globals.containsKey(name))
    {
      globals.remove(name);
      globals.put(name, value);
    }
  }

  public boolean isDeclared(String name)
  {
    // Checks locals and globals only; unlike lookup, it does not ask the host.
    if (globals == null)
      return (variables.containsKey(name));
    else return (variables.containsKey(name) || globals.containsKey(name));

  }

  /*
   * put a value in the array
   */
  public Object setIndexed(Object obj, Object index, Object val) throws ScriptException
  {
    Vector objVector;

    // fail always throws, so a null index never reaches the branches below.
    if (index == null)
      fail("index is null!");

    if (obj instanceof Vector)
    {
      // A Vector index must be an Integer, and writing past the end grows the Vector with null
      // gaps: setting index 5 on a size-2 Vector gives size 6 with nulls at 2 to 4. A
      // ScriptEnvironment takes the index's text as the property name, other targets are left
      // unchanged, and val is returned.
      int indexVal = ((Integer) index).intValue();
      objVector = (Vector) obj;
      if (objVector.size() <= indexVal)
      { // if index is out of bounds, resize the vector
        objVector.setSize(indexVal + 1);
      }
      objVector.setElementAt(val, indexVal);
    }
    else if (obj instanceof ScriptEnvironment)
    {
      ((ScriptEnvironment) obj).setVariable(index.toString(), val);
    }
    return val;
  }


  /*
   * get an element out of an array
   */
  public Object getIndexed(Object target, Object index)
  {
    // Vectors and Strings answer "length". A Vector also takes an Integer index, and a String
    // gives the character at an in-range Integer position as a one-character String; a
    // ScriptEnvironment looks up the index's text. Anything else, including a non-Integer index or
    // one at or past a Vector's size, gives UNDEFINED.
    if (target instanceof Vector)
    {
      Vector objVector = (Vector) target;
      if (index.equals("length"))
      {
        return new Integer(objVector.size());
      }

      if (!(index instanceof Integer))
      {
        return ScriptInterpreter.UNDEFINED;
      }

      int indexVal = ((Integer) index).intValue();
      if (objVector.size() > indexVal)
      {
        return objVector.elementAt(indexVal);
      }
    }
    else if (target instanceof ScriptEnvironment)
    {
      return ((ScriptEnvironment) target).getVariable(index.toString());
    }
    else if (target instanceof String)
    {
      String str = (String) target;

      if (index instanceof Integer)
      {
        int pos = toInt(index);
        if (pos >= 0 && pos < str.length())
          return new String("" + str.charAt(pos));
      }
      else if ("length".equals(index))
      {
        return new Integer(str.length());
      }
    }

    return ScriptInterpreter.UNDEFINED;
  }

  /*
   * Checks for the correct nesting of brackets and quotes within a string
   */
  private void checkBalance(String line) throws ScriptException
  {
    // Counts only parentheses and double quotes on this one line, ignoring parentheses inside
    // quotes and quotes preceded by a backslash, so f("(") passes while f(( fails. A line starting
    // with // is not checked.
    boolean inString = false;
    int brackets = 0;
    if (line == null || (line.trim().startsWith("//")))
      return;
    char[] charArray = line.toCharArray();
    for (int i = 0; i < charArray.length; i++)
    {
      if (inString)
      {
        if (charArray[i] == '\"' && i >= 1 && charArray[i - 1] != '\\')
        {
          inString = false;
        }
      }
      else if (charArray[i] == '(')
      {
        brackets++;
      }
      else if (charArray[i] == ')')
      {
        brackets--;
      }
      else if (charArray[i] == '\"' && i >= 1 && charArray[i - 1] != '\\')
      {
        inString = true;
      }
    }
    if (inString)
    {
      fail("Mismatched quotes");
    }
    if (brackets != 0)
    {
      fail("Mismatched brackets");
    }
  }


  /*
   *  splits a string into a vector of strings
   *  where the delimiter is the string passed as parameter.
   */
  public static Vector split(String source, String delim)
  {
    Vector vec = new Vector();
    int index = 0;
    int end;
    // A delimiter at the very end adds a trailing empty piece, for example "a,b," gives [a, b, ""].
    // An empty delimiter splits between the characters.
    do
    {
      // For "a,,b" split on ",", the pieces are a, an empty string and b. With an empty delimiter
      // the search starts one past index, so "abc" gives a, b and c.
      end = source.indexOf(delim, delim.length() > 0 ? index : index + 1);
      if (end == -1)
      {
        end = source.length();
      }
      vec.addElement(source.substring(index, end));
      index = end + delim.length();
    }
    while (end < source.length());
    return vec;
  }

  /*
   *  the last position at or before from where str holds tofind, or -1
   */
  public static int lastIndexOf(String str, String tofind, int from)
  {
    // Starts at the last position where tofind still fits, or at from if that is earlier, and
    // moves left: lastIndexOf("abcabc", "bc", 10) starts at 4 and returns 4.
    int i = Math.min(from, str.length() - tofind.length());
    while (i >= 0 && !str.startsWith(tofind, i))
      i--;
    return i;
  }

  public static int toInt(Object obj)
  {
    // Strings go through Integer.parseInt and throw NumberFormatException on bad text; Floats are
    // truncated, so 2.9 gives 2; anything else, null included, gives 0.
    if (obj instanceof String)
      return Integer.parseInt((String) obj);
    else if (obj instanceof Float)
      return ((Float) obj).intValue();
    else if (obj instanceof Integer)
      return ((Integer) obj).intValue();
    else
      return 0;
  }
  
  /**
   * A time from Date.getTime is a Long where an int cannot hold it; with a Long or an Integer
   * it is computed as a long, and the result is an Integer again where it fits.
   */
  public static boolean isLong(Object a, Object b)
  {
    return (a instanceof Long || b instanceof Long)
            && (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
  }

  public static long toLong(Object obj)
  {
    // Only Long or Integer arguments are valid, which isLong ensures for the arithmetic helpers.
    return (obj instanceof Long) ? ((Long) obj).longValue() : ((Integer) obj).intValue();
  }

  public static Object toNumber(long value)
  {
    // A result that fits in an int comes back as an Integer, so 5 is an Integer while 3000000000
    // stays a Long.
    return (value == (int) value) ? (Object) new Integer((int) value) : new Long(value);
  }

  public static Float toFloat(Object val)
  {
    // Non-Float values are parsed from their text, so Integer 2 becomes 2.0, and non-numeric text
    // throws NumberFormatException.
    if(val instanceof Float)
        return (Float)val;
    else
        return new Float(Float.parseFloat(val.toString()));
  }


  public static boolean toBoolean(Object arg) throws ScriptException
  {
    // Among these types, only Boolean true, the String "true" and the Integer 1 are true, so 2 and
    // "yes" are false. null and UNDEFINED are false, and any other object, including a Float or an
    // empty Vector, is true.
    if (arg instanceof Boolean)
      return ((Boolean) (arg)).booleanValue();
    else if (arg instanceof String)
      return ((String) (arg)).equals("true");
    else if (arg instanceof Integer)
      return (((Integer) (arg)).intValue()) == 1;
    else if (arg == null)
      return false;
    else if (arg.equals(ScriptInterpreter.UNDEFINED))
      return false;
    else
      return true;
  }

  public String toText(Object val)
  {
    // Text for a value through toString; a null value throws NullPointerException.
    return val.toString();
  }

}

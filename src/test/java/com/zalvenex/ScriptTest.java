/*
 * Runs snippets of the page script language through ScriptCallHandler, the way a page runs them,
 * and compares chosen global variables joined by single spaces with the expected text. The tests
 * cover arithmetic, comparisons, loops, functions with this and new, arrays, strings, JSON, dates,
 * error messages and recovery after a failed call. The tokenizer is also exercised on its own for
 * comments.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

import unnamed.ScriptCallHandler;
import unnamed.ScriptException;
import unnamed.ScriptTokenizer;

/** The script language of pages, run as a page runs it (ScriptCallHandler), read back from its variables */
public class ScriptTest {
	static String run(String script, String... names) throws ScriptException {
		// A new handler for each script, so no globals carry over from one run to the next.
		ScriptCallHandler page = new ScriptCallHandler();
		page.addScript(script);
		page.execute();
		StringBuilder values = new StringBuilder();
		for (String name : names) {
			// Values are joined with single spaces, so the expected strings list them in the order
			// the names are given.
			values.append(values.length() > 0 ? " " : "").append(page.interpreter.globals.get(name));
		}
		return values.toString();
	}

	@Test
	public void expressionsAndUnaryOperators() throws Exception {
		// Traced: b = -2 + 5 = 3; c = (!true) || true = true; d = -3 + 10 = 7; e = !(2 > 1) =
		// false; f = 2 + 12 = 14, since * binds tighter; i++ gives 1; Math.floor(-1.5) = -2.
		assertEquals("3 true 7 false 14 1 -2", run("var a = 2;\n var b = -a + 5;\n var c = !true || true;\n"
				+ "var d = -(1 + 2) + 10;\n var e = !(a > 1);\n var f = 2 + 3 * 4;\n var i = 0;\n i++;\n"
				+ "var g = Math.floor(-1.5);", "b", "c", "d", "e", "f", "i", "g"));
	}

	@Test
	public void comparisons() throws Exception {
		// "a" < "b" compares strings; 1 == "1" is true across types; against null, < and <= give
		// false while > and >= give true.
		assertEquals("true true true false true true false false true true", run("var a = 1 < 2;\n var b = 2 <= 2;\n"
				+ "var c = 2 >= 2;\n var d = 3 <= 2;\n var e = \"a\" < \"b\";\n var f = 1 == \"1\";\n"
				+ "var g = 5 < null;\n var h = 5 <= null;\n var k = 5 > null;\n var m = 5 >= null;",
				"a", "b", "c", "d", "e", "f", "g", "h", "k", "m"));
	}

	@Test
	public void ifWhileAndFor() throws Exception {
		// s = 0+1+2+3+4 = 10; the while loop ends at n = 5; since 10 > 5 the if branch sets k = 9.
		assertEquals("10 5 9", run("var s = 0;\n for (var i = 0; i < 5; i++) {\n s = s + i;\n }\n"
				+ "var n = 0;\n while (n < 5) {\n n = n + 1;\n }\n"
				+ "var k = 0;\n if (s > n) {\n k = 9;\n } else {\n k = 1;\n }", "s", "n", "k"));
	}

	@Test
	public void functionsWithThisAndNew() throws Exception {
		// Two inc calls give a = 2; outer calls o's method through a parameter with this still
		// bound to o, giving 4; copyAttributesFrom returns an object carrying w, giving 7.
		assertEquals("2 4 7", run("function Counter() {\n this.n = 0;\n this.inc = function() {\n"
				+ "this.n = this.n + 1;\n return this.n;\n }\n }\n var c = new Counter();\n c.inc();\n var a = c.inc();\n"
				+ "var o = {v : 4};\n o.get = function() {\n return this.v;\n }\n function outer(k) {\n return k.get();\n }\n"
				+ "var b = outer(o);\n var d = o.copyAttributesFrom({w : 7}).w;", "a", "b", "d"));
	}

	@Test
	public void arraysAndStrings() throws Exception {
		// sort then join gives "1,2,3"; push makes the length 4; substr(0, 5) is "hello";
		// splitting on the space gives 2 parts; s[4] is "o".
		assertEquals("1,2,3 4 hello HELLO 2 o", run("var v = [3, 1, 2];\n var j = v.sort().join(\",\");\n"
				+ "v.push(5);\n var n = v.length;\n var s = \"hello world\";\n var a = s.substr(0, 5);\n"
				+ "var b = a.toUpperCase();\n var c = s.split(\" \").length;\n var d = s[4];", "j", "n", "a", "b", "c", "d"));
	}

	@Test
	public void aBadScriptFailsWithAMessageNamingTheFaultAndItsLine() throws Exception {
		// Each row holds a script, the fault text expected, and the statement expected quoted
		// between > and <.
		String[][] bad = { { "var x = 1;\nvar y = ;", "Missing Expression", "> var y = ; <" },
				{ "var v = [1, 2];\nvar i = v.indexOf(2);", "can not access to indexOf", "> var i = v.indexOf(2); <" },
				{ "var v = [1, 2];\nv.indexOf(2);", "can not access to indexOf", "> v.indexOf(2); <" } };
		for (String[] script : bad) {
			try {
				run(script[0]);
				fail("no error from " + script[0]);
			} catch (ScriptException e) {
				String message = e.getMessage();
				// The faulty statement sits on the script's second line, and the message must
				// report it as line:1; the third row makes the same call as a bare statement
				// rather than an assignment.
				assertTrue(message, message.contains(script[1]) && message.contains("at line:1") && message.contains(script[2]));
			}
		}
	}

	@Test
	public void commentsAndQuotesInTheTokenizer() throws Exception {
		ScriptTokenizer tokens = new ScriptTokenizer("a // note\nb");
		// The // comment up to the newline is skipped, so the second token is b.
		tokens.nextToken();
		tokens.nextToken();
		assertEquals("b", tokens.tokenValue);
		// The escaped single quote inside single quotes stays in the string.
		assertEquals("it's", run("var q = 'it\\'s';", "q"));
	}

	/**
	 * The timeout turns a hang in one of these methods into a failure.
	 */
	@Test(timeout = 10000)
	public void arrayAndStringMethods() throws Exception {
		// splice(2, 4) leaves 1,2; reversing an empty array keeps length 0; pop drops the last 1;
		// "abcab".lastIndexOf("ab") is 3 and "ax" gives -1; split("") yields single characters,
		// joined as a-b-c.
		assertEquals("1,2 0 1,2 3 -1 a-b-c", run("var s = [1, 2, 3, 4];\n s.splice(2, 4);\n var a = s.join(\",\");\n"
				+ "var r = [];\n r.reverse();\n var b = r.length;\n var p = [1, 2, 1];\n p.pop();\n var c = p.join(\",\");\n"
				+ "var t = \"abcab\";\n var d = t.lastIndexOf(\"ab\");\n var e = t.lastIndexOf(\"ax\");\n"
				+ "var f = \"abc\".split(\"\").join(\"-\");", "a", "b", "c", "d", "e", "f"));
	}

	@Test(timeout = 10000)
	public void numbersDatesAndJson() throws Exception {
		// 2.0 and 2 compare as equal numbers; the empty JSON array has length 0, the other 2; the
		// malformed JSON leaves e printing as empty, hence the trailing space.
		assertEquals("false true false 0 2 ", run("var a = 2.0 > 2;\n var b = 2.0 <= 2;\n var n = 2.0 != 2;\n"
				+ "var o = '{\"e\" : [], \"f\" : [1, 2]}'.evalJSON();\n var c = o.e.length;\n var d = o.f.length;\n"
				+ "var u = '{\"g\" : \"h}'.evalJSON();\n var e = u.g;", "a", "b", "n", "c", "d", "e"));
		// y starts at a fixed date, and setTime must then carry the current time over; z has to
		// lie within a minute of the JVM clock.
		long time = Long.parseLong(run("var d = new Date();\n var t = d.getTime();\n var y = new Date(2000, 0, 1);\n"
				+ "y.setTime(t);\n var z = y.getTime();", "z"));
		assertTrue(time + "", Math.abs(System.currentTimeMillis() - time) < 60000);
		// Times are whole: sums, differences and comparisons with them work
		String[] times = run("var t = new Date().getTime();\n var u = t + 1000;\n var w = new Date().getTime() - t;\n"
				+ "var b = new Date().getTime() >= t;\n var s = u - t;\n var c = w < 60000;\n var q = t / 1000;\n var m = t % 1000;",
				"s", "c", "b", "t", "q", "m").split(" ");
		assertEquals("1000 true true", times[0] + " " + times[1] + " " + times[2]);
		time = Long.parseLong(times[3]);
		// Division and remainder of a time must match Java's long arithmetic: for t = 12345, q =
		// 12 and m = 345.
		assertEquals(time / 1000 + " " + time % 1000, times[4] + " " + times[5]);
	}

	@Test
	public void aFailedFunctionLeavesLaterCallsWorking() throws Exception {
		ScriptCallHandler page = new ScriptCallHandler();
		// bad calls nothing, a function no script defines, so calling bad throws.
		page.addScript("function bad() {\n return nothing(1);\n }\n function good() {\n return 5;\n }");
		page.execute();
		try {
			page.callFunction("bad", new Vector());
			fail("no error from bad()");
		} catch (ScriptException e) {
			// The same handler must still run good afterwards and return a value equal to the
			// Integer 5.
			assertEquals(5, page.callFunction("good", new Vector()));
		}
	}
}

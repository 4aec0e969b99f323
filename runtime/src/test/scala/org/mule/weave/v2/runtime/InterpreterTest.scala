/*
 * Runs scripts against one fixed payload and compares what they write, covering selectors,
 * operators, functions and lambdas, match and do, module imports, logging, and runtime and compile
 * errors. Each run compiles with payload declared as an implicit input, executes with the payload
 * value, and strips all whitespace from both the output and the expected text, so only values and
 * structure are compared. The implicit evaluation context sends every log message into the logged
 * buffer, which the logging test reads.
 */
package org.mule.weave.v2.runtime

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.service.LoggingService
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory

import scala.collection.mutable.ArrayBuffer

class InterpreterTest {

  /**
   * JUnit makes a new instance for each test, so the logging test sees only its own messages.
   */
  private val logged = ArrayBuffer[String]()

  private implicit val ctx: EvaluationContext = EvaluationContext(ServiceManager(new LoggingService {
    override def isInfoEnabled(): Boolean = true

    override def logInfo(msg: String): Unit = logged += msg

    override def logError(msg: String): Unit = logged += msg

    override def logWarn(msg: String): Unit = logged += msg
  }))

  /**
   * Reads as {name: "Ana", items: [{id: 1, price: 10}, {id: 2, price: 5}]}; with these prices the
   * reduce in functionsAndLambdas gives 10 + 5 = 15.
   */
  private val payload: Value[_] = ObjectValue(Seq(
    KeyValuePair(KeyValue("name"), StringValue("Ana")),
    KeyValuePair(KeyValue("items"), ArrayValue(Seq(
      ObjectValue(Seq(KeyValuePair(KeyValue("id"), NumberValue(1)), KeyValuePair(KeyValue("price"), NumberValue(10))), UnknownLocationCapable),
      ObjectValue(Seq(KeyValuePair(KeyValue("id"), NumberValue(2)), KeyValuePair(KeyValue("price"), NumberValue(5))), UnknownLocationCapable))))), null)

  /**
    * What the script writes (in `application/dw`, its default output), without its whitespace.
    */
  private def run(script: String): String = {
    val context = ParsingContextFactory.createParsingContext(NameIdentifier("test.dwl"))
    context.addImplicitInput("payload", None)
    val result = WeaveCompiler.compile(WeaveResourceFactory.fromContent(script), context)
    assertFalse(result.errorMessages.map(_._2.message).mkString("\n"), result.hasErrors())
    // All whitespace is removed, including inside strings, so "a b" and "ab" compare equal.
    result.getResult().executable.execute(Map(), Map("payload" -> payload), ctx = ctx).getContentAsString.replaceAll("\\s", "")
  }

  private def assertWritten(expected: String, script: String): Unit = assertEquals(expected.replaceAll("\\s", ""), run(script))

  @Test
  def selectors(): Unit = {
    // The filter keeps only the item priced 5, giving [2]; payload.other? is false because the key
    // does not exist.
    assertWritten("""["Ana", [1, 2], 5, [1], [10], "An", true, false, [2]]""",
      ("""[payload.name, payload.items.id, payload.items[1].price, payload.items[0 to 0].id, payload..price[0 to 0], payload.name[0 to 1],
        |payload.name?, payload.other?, payload.items[?($.price < 10)].id]""".stripMargin))
    // Selecting a missing key gives null, and selecting on that null gives null again, as in
    // payload.missing.deeper.
    assertWritten("""[[1, 2], "b", null, [1, 2]]""", ("""[payload.*items.id, {a @(x: "b"): 1}.a.@x, payload.missing.deeper, {r: {i @(id: 1): "a", i @(id: 2): "b"}}.r.*i.@id]"""))
    // The key filter keeps every pair of the name, of an object or of the objects of an array.
    assertWritten("""[{a: 1, a: 3}, {id: 1, id: 2}]""", """[{a: 1, b: 2, a: 3}.&a, payload.items.&id]""")
  }

  @Test
  def operators(): Unit = {
    // 5 / 2 gives 2.5, not 2; "1" ~= 1 is true because ~= compares after coercing; 0 + [1] + 2
    // prepends 0 and appends 2, giving [0, 1, 2].
    assertWritten("""[7, 2.5, true, false, true, "ab", [1, 2, 3], {a: 1, b: 2}, "x", [1], true, 3, true, false, [0, 1, 2]]""",
      ("""[1 + 2 * 3, 5 / 2, 1 < 2 and 3 >= 3, not true, "1" ~= 1, "a" ++ "b", [1] ++ [2, 3], {a: 1} ++ {b: 2},
        |null default "x", [1, 2] -- [2], 1 != 2, "3" as Number, [] is Array, (1 == 2) or false, 0 + [1] + 2]""".stripMargin))
    // A value prepended to an array gives an array that reads the same each time.
    assertWritten("[3, [0, 1, 2]]", "do { var a = 0 + [1, 2] --- [sizeOf(a), a] }")
    // Numbers and dates written with a format; zero seconds are kept.
    assertWritten("""["1,234.50", "15/01/2020", "10:00:00Z", "2020-01-15T10:00:00Z"]""",
      """output application/json
---
[1234.5 as String {format: "#,##0.00"}, |2020-01-15| as String {format: "dd/MM/yyyy"}, |10:00:00Z| as String, |2020-01-15T10:00:00Z| as String]""")
  }

  @Test
  def functionsAndLambdas(): Unit = {
    // reduce starts acc at 0 and adds 10 and then 5, giving 15; orderBy -$$ sorts by the negated
    // index, so ["a", "b"] is reversed.
    assertWritten("""[[2, 4], 15, {ANA: "name"}, ["b", "a"], "a-b", 6, {odd: [1, 3], even: [2]}, [3, 2], "x.y", 3]""",
      ("""%dw 2.0
        |fun twice(n) = n * 2
        |var add = (a, b) -> a + b
        |---
        |[[1, 2] map twice($), payload.items reduce (item, acc = 0) -> acc + item.price,
        | {name: "ana"} mapObject (v, k) -> {(upper(v)): k as String}, ["a", "b"] orderBy -$$,
        | ["a", "b"] joinBy "-", sum([1, 2, 3]), [1, 2, 3] groupBy (if (($ mod 2) == 1) "odd" else "even"),
        | [1, 2, 3] filter $ > 1 orderBy -$, "x-y" replace "-" with ".", add(1, 2)]""".stripMargin))
  }

  @Test
  def matchAndDo(): Unit = {
    // 2 is not above 5, so the second case runs; matches binds m to the whole match followed by
    // its groups, so m[2] is "b"; match with only a regex gives ["ab", "b"].
    assertWritten("""["one", "str abc", "num", "b", 3, ["ab", "b"]]""",
      ("""[1 match { case 1 -> "one" else -> "other" }, "abc" match { case s is String -> "str " ++ s else -> "?" },
        |2 match { case x if x > 5 -> "big" case is Number -> "num" }, "a-b" match { case m matches /(\w)-(\w)/ -> m[2] },
        |do { var x = 1 fun f(y) = x + y --- f(2) }, "ab" match /a(b)/]""".stripMargin))
  }

  @Test
  def importsAModuleOfTheClassPath(): Unit = {
    // Both the named import and the aliased module reach the same double from test::Helpers on the
    // class path.
    assertWritten("[2, 4]", """%dw 2.0
      |import double from test::Helpers
      |import test::Helpers as H
      |---
      |[double(1), H::double(2)]""".stripMargin)
  }

  @Test
  def logGoesToTheLoggingService(): Unit = {
    assertWritten("3", """log("sum", 1 + 2)""")
    // The logging service gets the prefix and the value joined as "sum - 3".
    assertEquals(Seq("sum - 3"), logged)
  }

  @Test
  def runtimeErrorHasTheScriptLocation(): Unit = {
    // Gives null when the script runs without error, which assertNotNull then rejects.
    def failure(script: String) = try {
      run(script)
      null
    } catch {
      case e: WeaveRuntimeException => e
    }
    Seq(("%dw 2.0\n---\n{a: 1 / 0}", (3, 5), "Division by zero"), ("%dw 2.0\n---\n[fromCharCode(1114112)]", (3, 2), "invalid unicode code point. Code point: `1114112`")).foreach(c => {
      val e = failure(c._1)
      assertNotNull(e)
      val start = e.location.asInstanceOf[org.mule.weave.v2.parser.location.WeaveLocation].startPosition
      assertEquals(c._2, (start.line, start.column))
      assertTrue(e.message, e.message.contains(c._3))
    })
  }

  @Test
  def compileErrorsAreReported(): Unit = {
    val result = WeaveCompiler.compile(WeaveResourceFactory.fromContent("%dw 2.0\n---\nnotDeclared + 1"), ParsingContextFactory.createParsingContext(NameIdentifier("test.dwl")))
    // A script with errors yields no executable, so the result is empty.
    assertTrue(result.hasErrors() && result.isEmpty())
    assertEquals(3, result.errorMessages.head._1.startPosition.line)
  }
}

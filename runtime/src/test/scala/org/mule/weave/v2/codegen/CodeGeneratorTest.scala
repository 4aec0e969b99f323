/*
 * Checks that CodeGenerator writes a parsed script back as text that parses to the same tree and
 * regenerates to the same text. It also checks that comments stay beside the code they preceded or
 * followed. Trees are compared through an AstEmitter that prints names and literal values but no
 * locations, so differences in layout don't count.
 */
package org.mule.weave.v2.codegen

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.parser.DocumentParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.utils.AstEmitter

class CodeGeneratorTest {

  private def parse(script: String): AstNode = {
    // Parses with the default module parser manager given an empty Seq; a parse failure fails the
    // test, showing the script and its error messages.
    val result = new DocumentParser().parse(WeaveResource("test.dwl", script), ParsingContextFactory.createParsingContext(ParsingContextFactory.createDefaultModuleParserManager(Seq())))
    assertTrue(script + "\n" + result.errorMessages.map(_._2.message).mkString, result.hasResult())
    result.getResult().astNode
  }

  /**
   * No indent and no locations, since generated text moves every node; names and literals are kept
   * so that a changed identifier or value shows up.
   */
  private val tree = new AstEmitter(false, false, true, true)

  @Test
  def theTextParsesBackToTheSameTree(): Unit = {
    // The first script has uneven spacing to normalise. The second covers most of the syntax:
    // annotations, directives, namespaces, type expressions, default parameters, dynamic and
    // conditional fields, selectors, operators and match cases.
    val scripts = Seq(
      "%dw 2.0\nimport * from demo::Lib\nvar  total = twice( 1 )\ntype T = String\noutput application/json\n---\n{a: twice(total),b:total}",
      """%dw 2.0
        |@Labels(value = ["a"]) import dw::core::Strings as S
        |import upper as up, lower from dw::Core
        |input payload application/csv separator=";", header=false
        |output application/xml indent=false
        |ns ns0 http://example.com/a
        |annotation Tag(name: String)
        |type P = {|name: String, "a b"?: Array<Number> | Null, _*: Any, ns0#k: String|} & {} | ((a: Number, String) -> Boolean)
        |type Q = String {format: "#"} | "a" | 1 | true
        |fun f<T>(@Tag(name = "x") a: Number = 1, b): Number = a + b * -1 - (a - b) - -a
        |var v: Object = do {
        |  var x = 1
        |  ---
        |  {(x): 1, (y: 2) if x > 1, (payload), "k $(x) \$a\n": [1, 2], ns0#z @(a: 1, (b: 2) if true): |2020-01-01|}
        |}
        |---
        |payload.a.*b.@c.*@d.&e..f[0][1 to 2][?($.a == 1)]."q r".ns0#s.@!.x?
        |  map (item, index) -> if (not item.a or (item.b default 1) as Number > 2 and !item.c) item else -(-1)
        |  filter $$ > 1 replace /a\/b/ with "c$" reduce ((a, b) -> a ++ b) match {
        |    case is String -> "s"
        |    case n: 1 -> n
        |    case x if x is Number -> x to 3
        |    case y matches /re/ -> y
        |    case s -> upper(s)
        |    else -> (x): String -> $
        |  }""".stripMargin)
    scripts.foreach(script => {
      val text = CodeGenerator.generate(parse(script))
      // The tree comparison checks meaning; the generated text is the assertion message, so a
      // failure shows what was written.
      assertEquals(text, tree.print(parse(script)), tree.print(parse(text)))
      // Generating again from the output must give the same text, so the layout is stable.
      assertEquals(text, CodeGenerator.generate(parse(text)))
    })
    // Spacing is normalised, and the object is written one field per line with a two-space indent.
    assertEquals("%dw 2.0\nimport * from demo::Lib\nvar total = twice(1)\ntype T = String\noutput application/json\n---\n{\n  a: twice(total),\n  b: total\n}",
      CodeGenerator.generate(parse(scripts.head)))
  }

  @Test
  def theCommentsAreWrittenBeforeWhatFollowedThem(): Unit = {
    // Comments sit in many positions: before the header, after a var on the same line, as a doc
    // comment before fun, inside an array, inside a do block and after the body.
    val script = "// before the text\n%dw 2.0\n// a line comment\nvar a = 1 /* block */\n/** Doubles\n  * n. */ fun twice(n) = n * 2\n---\n" +
      "{a: [1, // one\n 2], b: do {\n    /* two\n     lines */ twice(a) // end of do\n  } // end of object\n} // after the text"
    val text = CodeGenerator.generate(parse(script))
    // Comments that trailed code move to their own line after it; the comment before the header
    // and the one after the body are absent from the expected text.
    assertEquals("%dw 2.0\n// a line comment\nvar a = 1\n/* block */\n/** Doubles\n  * n. */\nfun twice(n) = n * 2\n---\n{\n  a: [\n    1,\n    // one\n    2\n  ],\n" +
      "  b: do {\n    /* two\n     lines */\n    twice(a)\n    // end of do\n  }\n  // end of object\n}", text)
    // Output that holds comments must also regenerate to itself.
    assertEquals(text, CodeGenerator.generate(parse(text)))
  }
}

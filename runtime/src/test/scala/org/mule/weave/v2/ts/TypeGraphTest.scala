/*
 * Type-checks scripts and compares the type inferred for the root node, emitted as text, with the
 * expected text. It covers literal data and expressions over declarations, operators, calls and
 * lambdas; None means the node got no type.
 */
package org.mule.weave.v2.ts

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory
import org.mule.weave.v2.utils.WeaveTypeEmitter

class TypeGraphTest {

  private def typeOf(script: String): Option[String] = {
    val result = MappingParser.parse(MappingParser.typeCheckPhase, WeaveResourceFactory.fromContent(script), ParsingContextFactory.createParsingContext(NameIdentifier("test"))).getResult()
    // get throws if the root has no node in the graph, while an empty resultType becomes None.
    result.typeGraph.findNode(result.astNode).get.resultType.map(WeaveTypeEmitter.toString)
  }

  @Test
  def literalDataIsTypedStructurally(): Unit = {
    // The conditional key gives an optional field, and its if/else gives the value the union
    // Number | Null.
    assertEquals(Some("{name: String, tags: Array<String>, \"a b\"?: Number | Null, at: Date}"),
      typeOf("""{name: "x", tags: ["a", "b"], ("a b": if (true) 1 else null) if true, at: |2020-01-01|}"""))
    assertEquals(Some("Array<Number | {a: Boolean}>"), typeOf("[1, 2, {a: true}]"))
    // An empty array literal has element type Nothing.
    assertEquals(Some("Array<Nothing>"), typeOf("[]"))
  }

  @Test
  def expressionsAreTypedByTheirOperandsDeclarationsAndCalls(): Unit = {
    val header = "%dw 2.0\nvar n = 2\nfun twice(x: Number): Number = x * 2\nfun untyped(x) = x\ntype Name = String\n---\n"
    // payload has no declared type, so expressions on it give None, as does a call to untyped;
    // null default 1 keeps both sides as a union.
    Map(
      "n * 3 - 1" -> Some("Number"), "n * payload" -> None, "-n" -> Some("Number"), "\"a\" ++ \"b\"" -> Some("String"),
      "[1] ++ [\"a\"]" -> Some("Array<Number | String>"), "1 > 2 and not true" -> Some("Boolean"), "n is Number" -> Some("Boolean"),
      "payload as Name" -> Some("String"), "payload.a default \"x\"" -> None, "null default 1" -> Some("Null | Number"),
      "twice" -> Some("(x: Number) -> Number"), "if (true) twice else null" -> Some("((x: Number) -> Number) | Null"), "twice(n)" -> Some("Number"), "untyped(n)" -> None, "do { var s = \"a\" --- s }" -> Some("String"),
      "upper(\"abc\")" -> Some("String"), "sizeOf([1, 2])" -> Some("Number"), "\"a,b\" splitBy \",\"" -> Some("Array<String>"),
      "[1, 2] map $ * n" -> Some("Array<Number>"), "[1, 2] map (item, index) -> {i: index, v: item}" -> Some("Array<{i: Number, v: Number}>"),
      "[1, 2] filter $ > 1" -> Some("Array<Number>"), "[[1], [2]] flatMap $" -> Some("Array<Number>"), "payload map $ * 2" -> None
    ).foreach(c => assertEquals(c._1, c._2, typeOf(header + c._1)))
  }
}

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
    result.typeGraph.findNode(result.astNode).get.resultType.map(WeaveTypeEmitter.toString)
  }

  @Test
  def literalDataIsTypedStructurally(): Unit = {
    assertEquals(Some("{name: String, tags: Array<String>, \"a b\"?: Number | Null, at: Date}"),
      typeOf("""{name: "x", tags: ["a", "b"], ("a b": if (true) 1 else null) if true, at: |2020-01-01|}"""))
    assertEquals(Some("Array<Number | {a: Boolean}>"), typeOf("[1, 2, {a: true}]"))
    assertEquals(Some("Array<Nothing>"), typeOf("[]"))
  }
}

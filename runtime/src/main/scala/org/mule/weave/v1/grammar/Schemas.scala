/*
 * Parses a schema block: an object-delimited list of class, locale, format and unit entries, each
 * written as a keyword, a field separator and an expression. Each entry rule wraps its expression
 * in a matching node, and the block rule collects these into a SchemaNode, with positions tracked
 * around every node.
 */
package org.mule.weave.v1.grammar

import org.mule.weave.v1.grammar.literals.Literals
import org.mule.weave.v1.grammar.structure.Attributes
import org.mule.weave.v1.parser.ast.ValueNode
import org.mule.weave.v1.parser.ast.structure.schema.{ClassNode, FormatNode, LocaleNode, SchemaNode, SchemaProperty, UnitNode}
import org.parboiled2._

trait Schemas extends PositionTracking with Tokens with Functions with Literals with Attributes with BaseExpression {
  this: Parser =>

  def schema: Rule1[SchemaNode] = rule {
    // An empty block fails, since oneOrMore needs at least one entry; entries may repeat and
    // appear in any order.
    pushPosition ~ (objectStart ~!~ oneOrMore(clazz | locale | format | unit).separatedBy(arraySep) ~!~ objectEnd) ~> createSchemaNode ~ injectPosition
  }

  /**
   * namedRule labels this rule "class" in parser error reports.
   */
  def clazz: Rule1[ClassNode] = namedRule("class") {
    pushPosition ~ "class" ~ ws ~ objFieldSep ~ expr ~> createClassNode ~ injectPosition
  }

  def format: Rule1[ClassNode] = rule {
    pushPosition ~ "format" ~ ws ~ objFieldSep ~ expr ~> createFormatNode ~ injectPosition
  }

  def locale: Rule1[ClassNode] = rule {
    pushPosition ~ "locale" ~ ws ~ objFieldSep ~ expr ~> createLocaleNode ~ injectPosition
  }

  def unit: Rule1[ClassNode] = rule {
    pushPosition ~ "unit" ~ ws ~ objFieldSep ~ expr ~> createUnitNode ~ injectPosition
  }

  /**
   * Function values applied by ~>, which pops the parsed expression value and pushes the wrapping
   * node in its place.
   */
  val createLocaleNode: (ValueNode => LocaleNode) = (clazz: ValueNode) => LocaleNode(clazz)
  val createClassNode: (ValueNode => ClassNode) = (clazz: ValueNode) => ClassNode(clazz)
  val createFormatNode: (ValueNode => FormatNode) = (f: ValueNode) => FormatNode(f)
  val createUnitNode: (ValueNode => UnitNode) = (f: ValueNode) => UnitNode(f)
  /**
   * Receives the entries gathered by oneOrMore in source order.
   */
  val createSchemaNode: (Seq[SchemaProperty] => SchemaNode) = (members: Seq[SchemaProperty]) => SchemaNode(members)
}

package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.LiteralValueAstNode
import org.mule.weave.v2.parser.ast.header.HeaderNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * A mapping: its header directives, then the body after `---`.
  */
case class DocumentNode(header: HeaderNode, root: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(header, root)
}

/**
  * A string literal without interpolation. `quotedBy` is the quote it was written with (`"`, `'` or a
  * backquote), None for a bare name such as a selector or key name.
  */
case class StringNode(value: String, quotedBy: Option[Char] = None) extends LiteralValueAstNode {
  override def literalValue: String = value
  override def children(): Seq[AstNode] = Seq()
}

class QuotedStringNode(value: String, quote: Char) extends StringNode(value, Some(quote))

object QuotedStringNode {
  def apply(value: String, quote: Char = '"'): QuotedStringNode = new QuotedStringNode(value, quote)
}

/**
  * A string with `$(expr)` or `$name` parts: literal parts are StringNodes, the others expressions,
  * in source order; the value is their texts joined.
  */
case class StringInterpolationNode(elements: Seq[AstNode]) extends AstNode {
  override def children(): Seq[AstNode] = elements
}

case class NumberNode(value: String) extends LiteralValueAstNode {
  override def literalValue: String = value
  override def children(): Seq[AstNode] = Seq()
}

case class BooleanNode(value: String) extends LiteralValueAstNode {
  override def literalValue: String = value
  override def children(): Seq[AstNode] = Seq()
}

case class NullNode() extends LiteralValueAstNode {
  override def literalValue: String = "null"
  override def children(): Seq[AstNode] = Seq()
}

/**
  * A regular expression literal `/…/`; `regex` is the text between the slashes, `\/` unescaped.
  */
case class RegexNode(regex: String) extends LiteralValueAstNode {
  override def literalValue: String = regex
  override def children(): Seq[AstNode] = Seq()
}

/**
  * The temporal literals written between bars, each keeping its text: `|2020-01-01|` is a LocalDateNode,
  * `|2020-01-01T10:00:00Z|` a DateTimeNode, `|2020-01-01T10:00:00|` a LocalDateTimeNode, `|12:00:00Z|` a
  * TimeNode, `|12:00:00|` a LocalTimeNode, `|Z|` or `|-03:00|` a TimeZoneNode and `|P1D|` a PeriodNode.
  */
sealed trait TemporalLiteralNode extends LiteralValueAstNode {
  def value: String
  override def literalValue: String = value
  override def children(): Seq[AstNode] = Seq()
}

case class LocalDateNode(value: String) extends TemporalLiteralNode

case class DateTimeNode(value: String) extends TemporalLiteralNode

case class LocalDateTimeNode(value: String) extends TemporalLiteralNode

case class TimeNode(value: String) extends TemporalLiteralNode

case class LocalTimeNode(value: String) extends TemporalLiteralNode

case class TimeZoneNode(value: String) extends TemporalLiteralNode

case class PeriodNode(value: String) extends TemporalLiteralNode

/**
  * A namespace URI, as written in an `ns` directive.
  */
case class UriNode(value: String) extends LiteralValueAstNode {
  override def literalValue: String = value
  override def children(): Seq[AstNode] = Seq()
}

/**
  * The namespace prefix of a key or selector name (`ns0` in `ns0#a`), a reference to an `ns` directive.
  */
case class NamespaceNode(prefix: NameIdentifier) extends AstNode {
  override def children(): Seq[AstNode] = Seq(prefix)
}

/**
  * A name used by a selector (`.a`, `.ns0#a`, `."a b"`): `keyName` is a StringNode.
  */
case class NameNode(keyName: AstNode, ns: Option[NamespaceNode] = None) extends AstNode {
  override def children(): Seq[AstNode] = ns.toSeq :+ keyName
}

/**
  * The key of an object field: its name (a StringNode, or the expression of a dynamic key `(expr)`), its
  * namespace prefix and its attributes `@(…)`.
  */
case class KeyNode(keyName: AstNode, ns: Option[NamespaceNode] = None, attr: Option[AttributesNode] = None) extends AstNode {
  override def children(): Seq[AstNode] = ns.toSeq ++ Seq(keyName) ++ attr.toSeq
}

/**
  * A field whose key is computed: `(expr): value`.
  */
case class DynamicKeyNode(keyName: AstNode, attr: Option[AttributesNode] = None) extends AstNode {
  override def children(): Seq[AstNode] = keyName +: attr.toSeq
}

case class KeyValuePairNode(key: AstNode, value: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(key, value)
}

/**
  * The attributes of a key: `@(a: 1, (b: 2) if c)`; each element a NameValuePairNode, maybe conditional.
  */
case class AttributesNode(attrs: Seq[AstNode]) extends AstNode {
  override def children(): Seq[AstNode] = attrs
}

case class NameValuePairNode(key: NameNode, value: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(key, value)
}

/**
  * An object: its elements are KeyValuePairNodes, expressions whose object is spread into it (`(expr)`),
  * or ConditionalNodes around either.
  */
case class ObjectNode(elements: Seq[AstNode]) extends AstNode {
  override def children(): Seq[AstNode] = elements
}

/**
  * An element kept only when `condition` is true: `(a: 1) if cond` in an object or its attributes.
  */
case class ConditionalNode(value: AstNode, condition: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(value, condition)
}

case class ArrayNode(elements: Seq[AstNode]) extends AstNode {
  override def children(): Seq[AstNode] = elements
}

/**
  * `a to b` inside a range selector `[a to b]`.
  */
case class RangeNode(start: AstNode, end: AstNode) extends AstNode {
  override def children(): Seq[AstNode] = Seq(start, end)
}

package org.mule.weave.v2.parser.ast

import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.location.WeaveLocation

/**
  * A node of a parsed script. The parser sets each node's location once it is built.
  */
trait AstNode extends LocationCapable with Product {

  // Null until set: UnknownLocation itself names a NameIdentifier node, so it can't be the initial value.
  private var _location: WeaveLocation = _

  def children(): Seq[AstNode]

  override def location(): WeaveLocation = if (_location == null) UnknownLocation else _location

  def _location(location: WeaveLocation): this.type = {
    _location = location
    this
  }

  private var _comments: Seq[Comment] = Seq()

  /**
    * The comments of the document, on its root node, in the order of the text; none on the other nodes.
    */
  def comments(): Seq[Comment] = _comments

  def _comments(comments: Seq[Comment]): this.type = {
    _comments = comments
    this
  }
}

/**
  * A comment of the text, `// …` to the end of its line or `/* … */`, with its location.
  */
case class Comment(text: String, location: WeaveLocation)

/**
  * A node that stands for its literal text, such as a string, number or boolean.
  */
trait LiteralValueAstNode extends AstNode {
  def literalValue: String
}

object AstNodeHelper {

  /**
    * The nodes under the node (not itself) that are of the class, in the order of the text.
    */
  def collectChildrenWith[T <: AstNode](node: AstNode, nodeClass: Class[T]): Seq[T] = {
    node.children().flatMap(child => (if (nodeClass.isInstance(child)) Seq(nodeClass.cast(child)) else Seq()) ++ collectChildrenWith(child, nodeClass))
  }
}

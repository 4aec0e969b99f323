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
}

/**
  * A node that stands for its literal text, such as a string, number or boolean.
  */
trait LiteralValueAstNode extends AstNode {
  def literalValue: String
}

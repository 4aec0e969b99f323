package org.mule.weave.v2.parser.location

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

trait Location {
  def locationString(): String
}

/**
  * A location that points at a character offset of its input.
  */
trait IndexedLocation extends Location {
  def index: Long
}

/**
  * A span of a script or module: from `startPosition` up to `endPosition`, in the resource `resourceName`.
  */
class WeaveLocation(val startPosition: Position, val endPosition: Position, val resourceName: NameIdentifier) extends Location {

  def source(): String = startPosition.source()

  /**
    * The resource, line and column, then the source line with a caret under the start column.
    */
  override def locationString(): String = {
    val header = s"${resourceName.name}:${startPosition.line}:${startPosition.column}"
    val lines = source().split("\n", -1)
    if (startPosition.line < 1 || startPosition.line > lines.length) {
      header
    } else {
      val line = lines(startPosition.line - 1).stripSuffix("\r")
      // Tabs are kept so that the caret lines up under a tab-indented line.
      val indent = line.take(startPosition.column - 1).map(c => if (c == '\t') '\t' else ' ')
      s"$header\n$line\n$indent^"
    }
  }

  override def toString: String = s"${resourceName.name}${startPosition}-${endPosition}"

  override def equals(other: Any): Boolean = other match {
    case that: WeaveLocation => startPosition == that.startPosition && endPosition == that.endPosition && resourceName == that.resourceName
    case _ => false
  }

  override def hashCode(): Int = startPosition.hashCode() * 31 + endPosition.hashCode()
}

object WeaveLocation {

  def apply(startPosition: Position, endPosition: Position, resourceName: NameIdentifier): WeaveLocation = new WeaveLocation(startPosition, endPosition, resourceName)

  def unapply(location: WeaveLocation): Option[(Position, Position, NameIdentifier)] = Some((location.startPosition, location.endPosition, location.resourceName))
}

object UnknownLocation extends WeaveLocation(UnknownPosition, UnknownPosition, NameIdentifier.anonymous) {

  override def locationString(): String = "Unknown location"

  override def toString: String = "UnknownLocation"
}

/**
  * A location known only by its description.
  */
case class SimpleLocation(description: String) extends Location {
  override def locationString(): String = description
}

package org.mule.weave.v2.parser.location

/**
  * A point in a document: `index` counts characters from 0, `line` and `column` count from 1.
  * `source` gives the whole document's text, only when asked, so that messages can quote its line.
  */
class Position(val index: Int, val line: Int, val column: Int, val source: () => String) {

  override def toString: String = s"[$index,$line,$column]"

  override def equals(other: Any): Boolean = other match {
    case that: Position => index == that.index && line == that.line && column == that.column
    case _ => false
  }

  override def hashCode(): Int = (index * 31 + line) * 31 + column
}

object Position {

  def apply(index: Int, line: Int, column: Int, source: () => String = () => ""): Position = new Position(index, line, column, source)
}

object UnknownPosition extends Position(-1, -1, -1, () => "")

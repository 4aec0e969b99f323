package org.mule.weave.v1.parser.ast.capabilities.location

class WeaveLocation(val startPosition: Position, val endPosition: Position) extends Location {

  def source: () => String = startPosition.source

  // Renders the source followed by a caret line pointing at the start column
  override def locationString = {
    if (startPosition == null) {
      "Unknown location"
    } else {
      val source: String = startPosition.source()
      val tabCount = source.count(_ == '\t')
      // Column 5 with one tab gives one tab then 5-1-1=3 spaces before the caret.
      val whitespacesCount = startPosition.column - 1 - tabCount
      s"$source\n" + ("\t" * tabCount) + (" " * whitespacesCount) + '^'
    }
  }
}

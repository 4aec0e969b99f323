package org.mule.weave.lsp

import org.eclipse.lsp4j.{Position, Range}
import org.mule.weave.v2.parser.location.WeaveLocation

object ImplicitConversions {

  final implicit class WeaveLocationConverter(val loc: WeaveLocation) extends AnyVal {

    @inline
    final def toRange: Range = {
      val startPosition = loc.startPosition
      val endPosition = loc.endPosition
      // Line and column are copied as is, with no base shift between the two position models.
      new Range(new Position(startPosition.line, startPosition.column), new Position(endPosition.line, endPosition.column))
    }
  }

}

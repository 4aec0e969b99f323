/*
 * Adds an implicit toRange to WeaveLocation, turning its start and end positions into an LSP Range
 * so that callers can convert locations directly.
 */
package org.mule.weave.lsp

import org.eclipse.lsp4j.{Position, Range}
import org.mule.weave.v2.parser.location.WeaveLocation

object ImplicitConversions {

  final implicit class WeaveLocationConverter(val loc: WeaveLocation) extends AnyVal {

    @inline
    final def toRange: Range = {
      val startPosition = loc.startPosition
      val endPosition = loc.endPosition
      // The tree's lines and columns start at 1, LSP's at 0.
      new Range(new Position(startPosition.line - 1, startPosition.column - 1), new Position(endPosition.line - 1, endPosition.column - 1))
    }
  }

}

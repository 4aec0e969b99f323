/*
 * A source point given by index, line and column, with its source text supplied on demand; it
 * prints as [index,line,column].
 */
package org.mule.weave.v1.parser.ast.capabilities.location

trait Position {
  def index: Int

  def line: Int

  def column: Int

  def source: () => String

  override def toString(): String = s"[$index,$line,$column]"

}

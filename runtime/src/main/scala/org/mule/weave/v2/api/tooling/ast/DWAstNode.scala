package org.mule.weave.v2.api.tooling.ast

/**
  * A node of a parsed script as the tools' extensions see it.
  */
trait DWAstNode {

  /** The kind of node: `FunctionDirectiveNode`, `NameIdentifier` … */
  def getKind: String

  def getChildren: Array[DWAstNode]

  /** The text of a name or a literal, else null. */
  def getLiteralValue: String
}

package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.scope.ScopesNavigator
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.TypeGraph
import org.mule.weave.v2.ts.WeaveType

/**
  * What a phase gave: its result (none when it could not go on) and the messages of every phase run so far.
  */
class PhaseResult[+T](result: Option[T], val messages: MessageCollector) {

  def hasResult(): Boolean = result.isDefined

  def isEmpty(): Boolean = result.isEmpty

  /**
    * Throws when the phase gave no result: callers check hasResult or hasErrors first.
    */
  def getResult(): T = result.getOrElse(throw new NoSuchElementException("The phase has no result: " + errorMessages.map(_._2.message).mkString(", ")))

  def hasErrors(): Boolean = messages.hasErrors()

  def errorMessages: Seq[(WeaveLocation, Message)] = messages.errorMessages

  def warningMessages: Seq[(WeaveLocation, Message)] = messages.warningMessages
}

object PhaseResult {
  def apply[T](result: Option[T], messages: MessageCollector): PhaseResult[T] = new PhaseResult(result, messages)
}

/**
  * The tree of a script, as parsed.
  */
case class ParsingResult[+T <: AstNode](input: WeaveResource, astNode: T)

/**
  * The tree with each reference resolved: `scope` finds the declaration of a reference.
  */
case class ScopeGraphResult[+T <: AstNode](input: WeaveResource, astNode: T, scope: ScopesNavigator)

/**
  * The result of all the phases of the front end: the resolved tree and, built when first asked, the types
  * of its nodes.
  */
case class TypeCheckingResult[+T <: AstNode](input: WeaveResource, astNode: T, scope: ScopesNavigator, inputs: Map[String, WeaveType] = Map()) {
  lazy val typeGraph: TypeGraph = TypeGraph(astNode, scope, inputs)
}

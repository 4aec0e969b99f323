package org.mule.weave.v2.parser

import org.mule.weave.v2.api.tooling.message.ValidationMessage
import org.mule.weave.v2.parser.location.WeaveLocation

import scala.collection.mutable.ArrayBuffer

/**
  * The phase a message comes from.
  */
trait MessageCategory {
  def name: String
}

object ParsingPhaseCategory extends MessageCategory {
  override def name: String = "Parsing"
}

object ScopePhaseCategory extends MessageCategory {
  override def name: String = "Scope"
}

/**
  * A problem found in a script: `kind` names it, `message` says it to the reader.
  */
trait Message {
  def kind: String
  def message: String
  def category: MessageCategory

  override def toString: String = message
}

case class DefaultMessage(message: String, category: MessageCategory, kind: String = "Message") extends Message

object Message {
  def apply(kind: String, message: String, category: MessageCategory): Message = DefaultMessage(message, category, kind)
}

/**
  * The errors and warnings of the phases run on a script, each with where it was found.
  */
class MessageCollector {

  private val errors = ArrayBuffer[(WeaveLocation, Message)]()
  private val warnings = ArrayBuffer[(WeaveLocation, Message)]()

  def error(message: Message, location: WeaveLocation): MessageCollector = {
    errors += ((location, message))
    this
  }

  def warning(message: Message, location: WeaveLocation): MessageCollector = {
    warnings += ((location, message))
    this
  }

  def addErrorValidationMessage(validationMessage: ValidationMessage): MessageCollector = error(validationMessage.message, validationMessage.location)

  def errorMessages: Seq[(WeaveLocation, Message)] = errors

  def warningMessages: Seq[(WeaveLocation, Message)] = warnings

  def hasErrors(): Boolean = errors.nonEmpty
}

object MessageCollector {
  def apply(): MessageCollector = new MessageCollector()
}

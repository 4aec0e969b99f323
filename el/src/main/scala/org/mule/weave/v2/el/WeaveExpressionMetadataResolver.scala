/*
 * Maps DataWeave scripts to Mule metadata types in both directions. getInputType only parses the
 * script. It then looks at the root expression to record the expected output type on the event's
 * payload, attributes or a named variable. getOutputType goes the other way: it declares the
 * event's payload, attributes and variables as typed implicit inputs, type-checks the script, and
 * converts the root's inferred type into a Mule type. Both paths report every parse or type error
 * and warning to the caller's callback. The only shared state is the three input-name constants.
 */
package org.mule.weave.v2.el

import org.mule.metadata.api.builder.BaseTypeBuilder
import org.mule.metadata.api.model.{MetadataFormat, MetadataType}
import org.mule.metadata.message.el.ExpressionLanguageMetadataTypeResolver
import org.mule.metadata.message.el.ExpressionLanguageMetadataTypeResolver.MessageCallback
import org.mule.metadata.message.{MuleEventMetadataType, MuleEventMetadataTypeBuilder}
import org.mule.weave.v2.MuleTypesConverter
import org.mule.weave.v2.grammar._
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.OutputDirective
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.selectors.NullSafeNode
import org.mule.weave.v2.parser.ast.structure.{DocumentNode, NameNode, StringNode}
import org.mule.weave.v2.parser.ast.variables.{NameIdentifier, VariableReferenceNode}
import org.mule.weave.v2.parser.phase.{ParsingContext, ParsingResult, PhaseResult, TypeCheckingResult}
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResourceFactory}
import org.mule.weave.v2.ts._

// $COVERAGE-OFF$
class WeaveExpressionMetadataResolver extends ExpressionLanguageMetadataTypeResolver {

  /**
   * These names must match what scripts reference: getOutputType registers them as implicit
   * inputs, and loadReference and isVariableSelector match references against them.
   */
  val PAYLOAD_VARIABLE_NAME = "payload"
  val ATTRIBUTES_VARIABLE_NAME = "attributes"
  val VARIABLES_VARIABLE_NAME = "variables"

  /**
   * The builder is changed only when parsing yields a result and the root is a recognised
   * reference; for any other script it stays untouched.
   */
  override def getInputType(script: String, output: MetadataType, builder: MuleEventMetadataTypeBuilder, callback: MessageCallback): Unit = {
    val parsingResult = parse(script, callback)
    if (parsingResult.hasResult) {
      val astNode = parsingResult.getResult.astNode
      loadReference(astNode.root, output, builder)
    }
  }

  /**
   * Runs only the parsing phase, with no type checking. The result is returned even when it holds
   * errors, so callers must check hasResult themselves.
   */
  def parse(script: String, callback: MessageCallback): PhaseResult[ParsingResult[DocumentNode]] = {
    implicit val context: ParsingContext = ParsingContextFactory.createMappingParsingContext(NameIdentifier.anonymous())
    val parse = MappingParser.parse(MappingParser.parsingPhase, WeaveResourceFactory.fromContent(script), context)
    parse.errorMessages.foreach {
      messageWithLocation =>
        callback.error(messageWithLocation._2 + "at:\n" + messageWithLocation._1.locationString)
    }
    parse.warningMessages.foreach {
      messageWithLocation =>
        callback.warning(messageWithLocation._2 + "at:\n" + messageWithLocation._1.locationString)
    }
    parse
  }

  /**
   * Null-safe wrappers are unwrapped and checked again. For example, `variables.foo` records
   * output as variable foo, and a bare `payload` sets the message payload type. Any other node,
   * including a bare `variables` reference, adds nothing.
   */
  def loadReference(astNode: AstNode, output: MetadataType, builder: MuleEventMetadataTypeBuilder): Unit = {
    astNode match {
      case ns: NullSafeNode =>
        loadReference(ns.selector, output, builder)
      case bi: BinaryOpNode if (isVariableSelector(bi)) =>
        bi.rhs match {
          case StringNode(variableName, _) => builder.addVariable(variableName, output)
          // Both key forms give the same variable name; a NameNode wrapping anything other than a
          // StringNode is ignored here.
          case NameNode(StringNode(variableName, _), _) => builder.addVariable(variableName, output)
          case _ =>
        }
      case vr: VariableReferenceNode =>
        val name: String = vr.variable.name
        if (name == PAYLOAD_VARIABLE_NAME) {
          builder.message().payload(output)
        } else if (name == ATTRIBUTES_VARIABLE_NAME) {
          builder.message().attributes(output)
        }
      case _ =>

    }
  }

  /**
   * True only for a value or dynamic selector whose left side is the `variables` reference and
   * whose key is a string literal or name node. For example, `variables["x"]` passes, but
   * `variables[k]` fails because its key is a variable.
   */
  def isVariableSelector(bi: BinaryOpNode): Boolean = {
    (bi.opId == ValueSelectorOpId || bi.opId == DynamicSelectorOpId) &&
      (bi.lhs match {
        case vr: VariableReferenceNode => vr.variable.name == VARIABLES_VARIABLE_NAME
        case _ => false
      }) && (
      bi.rhs match {
        case StringNode(_, _) => true
        case _: NameNode => true
        case _ => false
      })
  }

  override def getOutputType(muleEventMetadataType: MuleEventMetadataType, script: String, callback: MessageCallback): MetadataType = {
    implicit val context: ParsingContext = ParsingContextFactory.createMappingParsingContext(NameIdentifier.anonymous())
    // Converting an empty Optional to None declares the implicit input without a type.
    val payload: Option[MetadataType] = Option(muleEventMetadataType.getMessageType.getPayloadType.orElse(null))
    val attributes: Option[MetadataType] = Option(muleEventMetadataType.getMessageType.getAttributesType.orElse(null))

    val variables = muleEventMetadataType.getVariables
    // Without an output directive, the script is type-checked as producing Java output.
    context.implicitOutputMimeType = Some("application/java")
    context.addImplicitInput(PAYLOAD_VARIABLE_NAME, payload.map(MuleTypesConverter.toWeaveType(_)))
    context.addImplicitInput(ATTRIBUTES_VARIABLE_NAME, attributes.map(MuleTypesConverter.toWeaveType(_)))
    // Unlike payload and attributes, variables are always typed, using the whole variables map.
    context.addImplicitInput(VARIABLES_VARIABLE_NAME, Some(MuleTypesConverter.toWeaveType(variables)))

    val parse: PhaseResult[TypeCheckingResult[DocumentNode]] = MappingParser.parse(MappingParser.typeCheckPhase, WeaveResourceFactory.fromContent(script), context)
    parse.errorMessages.foreach {
      messageWithLocation =>
        callback.error(messageWithLocation._2 + "at:\n" + messageWithLocation._1.locationString)
    }
    parse.warningMessages.foreach {
      messageWithLocation =>
        callback.warning(messageWithLocation._2 + "at:\n" + messageWithLocation._1.locationString)
    }
    if (parse.hasResult) {
      val result = parse.getResult
      val resultType: Option[WeaveType] = result.typeGraph.findNode(result.astNode).get.resultType

      // The format id is the mime subtype of the output directive, or the whole mime when it has no single subtype
      val maybeMetadataFormat: Option[MetadataFormat] = result.astNode.header.directives.collectFirst {
        case outD: OutputDirective => outD
      }.map { outD =>
        val parts = outD.mime.mime.split("/")
        // For example, "application/json" gives id "json", while a mime with no slash or with
        // several slashes is kept whole.
        val id = if (parts.length == 2) {
          parts(1).toLowerCase
        } else
          outD.mime.mime
        // The id serves as both format id and label, and the full mime is its single listed mime.
        new MetadataFormat(id, id, Array(outD.mime.mime))
      }

      // With no output directive, the format falls back to Java.
      val format = maybeMetadataFormat.getOrElse(MetadataFormat.JAVA)

      resultType.map { wt =>
        MuleTypesConverter.toMuleType(wt, format)
      }.getOrElse {
        // If the root has no inferred type, the result is an any type in the chosen format.
        BaseTypeBuilder.create(format).anyType().build()
      }
    } else {
      // When type checking gives no result, the answer is a nothing type in Java format, whatever
      // the script's directive says.
      BaseTypeBuilder.create(MetadataFormat.JAVA).nothingType().build()
    }
  }
}

// $COVERAGE-ON$

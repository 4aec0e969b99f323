/*
 * Converts DataWeave results into Mule TypedValues and infers a script's output media type from
 * the bindings it reads. asTypedValue passes existing TypedValues through unchanged. For any other
 * value it builds a MediaType from the output mime type, the charset and the writer settings, and
 * uses calculateLength and wrapIntoCursorProviderIfRequired for seekable streams.
 * inferImplicitOutput walks the AST with inferOutputMediaType. That walk collects the media types
 * of referenced bindings and of entries selected from the variables container, which
 * isSubBindingSelection recognises. The collected types are then reduced to one type, or inference
 * fails.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.metadata.DataType
import org.mule.runtime.api.metadata.MediaType
import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.el.exceptions.UnableToInferOutputTypeException
import org.mule.weave.v2.el.metadata.WeaveExpressionLanguageMetadataServiceImpl
import org.mule.weave.v2.el.utils.MediaTypeHelper
import org.mule.weave.v2.grammar.DynamicSelectorOpId
import org.mule.weave.v2.grammar.ValueSelectorOpId
import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.MimeType
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.structure.NameNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.runtime.ExecutableWeave

import java.nio.charset.Charset
import java.util
import java.util.Optional
import java.util.OptionalLong

object MuleDataWeaveHelper {

  /**
   * outputMimeType is by-name and is evaluated only when value is not already a TypedValue; if it
   * yields None, the get call throws.
   */
  def asTypedValue(value: Any, charset : Optional[Charset], writer: Writer, outputMimeType : => Option[String])(implicit ctx: EvaluationContext): TypedValue[_] = {
    value match {
      case typedValue: TypedValue[_] =>
        typedValue
      case _ => {
        val mimeType = outputMimeType.get
        val properties = new util.HashMap[String, String]()
        writer.settings.settingsValues.toIterator.foreach(tuple => {
          // The encoding setting is left out of the parameters, so the charset reaches the media
          // type only through the charset argument.
          if (tuple._1 != "encoding") {
            val valueStr = tuple._2 match {
              // Option settings are unwrapped; None becomes the string "null" through
              // String.valueOf.
              case option: Option[_] => String.valueOf(option.getOrElse(null))
              case _ => String.valueOf(tuple._2)
            }
            // Parameter keys are lowercased, so a setting named indent and one named Indent would
            // end up on the same key, and the later one wins.
            properties.put(tuple._1.toLowerCase, valueStr)
          }
        })
        var mediaType = MediaType.parse(mimeType)
        //Charset has precedence
        if (charset.isPresent) {
          mediaType = mediaType.withCharset(charset.get())
        }
        if (!properties.isEmpty) {
          // Writer parameters are applied after the charset.
          mediaType = mediaType.withParamaters(properties)
        }
        // The length is taken from the unwrapped value, because only a SeekableStream reports a
        // size.
        val length = calculateLength(value)
        val wrappedValue = wrapIntoCursorProviderIfRequired(value)
        // The data type is built from the wrapped value, so a stream is typed as the cursor
        // provider that callers receive.
        val dataType = DataType.builder.fromObject(wrappedValue).mediaType(mediaType).build()
        new TypedValue(wrappedValue, dataType, length)
      }
    }
  }

  def calculateLength(value: Any): OptionalLong = {
    value match {
      case sa: SeekableStream => OptionalLong.of(sa.size())
      case _ => OptionalLong.empty()
    }
  }

  def wrapIntoCursorProviderIfRequired(value: Any)(implicit ctx: EvaluationContext): Any = {
    value match {
      case sa: SeekableStream => WeaveCursorStreamProvider(sa)
      case _ => value
    }
  }

  /**
   * Example: if the script reads one binding with application/json;charset=UTF-8 and another with
   * application/json, both are stripped of parameters to application/json, become one type and are
   * parsed. If it reads json and xml, it throws. If it reads no bindings, the result is
   * application/java.
   */
  def inferImplicitOutput(bindingContext: MuleRuntimeValueContext, executable: ExecutableWeave[DocumentNode]): MediaType = {
    val astNode = executable.astDocument
    val mediaTypes: Seq[String] = inferOutputMediaType(bindingContext, astNode)
      .map(mediaType => MediaTypeHelper.toRfcStringWithoutParams(mediaType))
      //The wildcard mime type is mapped to application/java
      .map {
        case MimeType.ANY_MIME_TYPE => "application/java"
        case key => key
      }.distinct
    if (mediaTypes.nonEmpty) {
      if (mediaTypes.size == 1 && MimeType.ANY_MIME_TYPE.equals(mediaTypes.head)) {
        //If there is only one and is application/*, means we couldn't infer it, so default to application/java
        return MediaType.create("application", "java")
      } else if (mediaTypes.size == 1) {
        //If there is a consensus so we can allow the DW script to figure out the output type
        return MediaType.parse(mediaTypes.head)
      } else {
        throw new UnableToInferOutputTypeException(astNode.location(), mediaTypes)
      }
    }
    MediaType.create("application", "java")
  }

  /**
   * A matching node contributes its own media type and its children are not searched; any other
   * node recurses into all of its children and concatenates their results.
   */
  def inferOutputMediaType(bindingContext: MuleRuntimeValueContext, astNode : AstNode, declaredMimeTypes : Seq[MediaType] = Seq()) : Seq[MediaType] = {
    astNode match {
      case VariableReferenceNode(identifier, _) if bindingContext.identifiers.contains(identifier.name) =>
        val variableValue = bindingContext.lookup(identifier.name).get
        Seq(variableValue.getDataType.getMediaType)
      case biOp : BinaryOpNode if isSubBindingSelection(biOp, bindingContext) =>
        val containerName = biOp.lhs.asInstanceOf[VariableReferenceNode].variable.name
        // For vars.foo or vars["foo"], the container is the map bound to the variables name, and
        // the selected key is looked up in it; a missing key contributes nothing.
        val container = bindingContext.lookup(containerName).get.getValue.asInstanceOf[util.Map[String, TypedValue[_]]]
        biOp.rhs match {
          case selectorStringNode : StringNode =>
            val value = container.get(selectorStringNode.value)
            if (value != null) {
              Seq(value.getDataType.getMediaType)
            } else {
              Seq()
            }
          case NameNode(nameStringNode : StringNode, _ ) =>
            val value = container.get(nameStringNode.value)
            if (value != null) {
              Seq(value.getDataType.getMediaType)
            } else {
              Seq()
            }
          // A value selector whose right side is neither a string nor a name contributes nothing.
          case _ => Seq()
        }
      case _ => astNode.children.flatMap(child => inferOutputMediaType(bindingContext, child))
    }
  }

  /**
   * This is true for vars.x or for a dynamic selection with a literal key such as vars["x"]; a
   * dynamic selection keyed by a computed expression does not match.
   */
  def isSubBindingSelection(bi: BinaryOpNode, bindingContext: MuleRuntimeValueContext): Boolean = {
    val isSelector = bi.opId == ValueSelectorOpId ||
      (bi.opId == DynamicSelectorOpId && (bi.rhs.isInstanceOf[StringNode] || bi.rhs.isInstanceOf[NameNode]))
    val isFromVariableReferenceNode = bi.lhs.isInstanceOf[VariableReferenceNode]
    isSelector && isFromVariableReferenceNode && bi.lhs.asInstanceOf[VariableReferenceNode].variable.name.equals(WeaveExpressionLanguageMetadataServiceImpl.VARIABLES_VARIABLE_NAME)
  }
}

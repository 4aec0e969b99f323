/*
 * Serializes a runtime value into text or binary in a chosen data format. The class resolves the
 * format from a MIME type or a format name, applies the caller's writer options, delegates the
 * writing to doWriteValue, and wraps the outcome as a string or binary value whose schema records
 * the MIME type. doWriteValue drives the writer through a start, write and end sequence and picks
 * a charset. processResult then turns the writer's output into decoded text or a seekable binary
 * stream. toDwString reuses this path with the DataWeave format to render values as text, and on
 * failure it returns a placeholder and logs the error.
 */
package org.mule.weave.v2.core.functions

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream, PrintWriter, StringWriter}
import java.nio.charset.MalformedInputException

import org.mule.weave.v2.core.RuntimeConfigProperties
import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.core.util.TryClose
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.{Schema, SchemaProperty}
import org.mule.weave.v2.model.types.{AnyType, ArrayType, BinaryType, ObjectType, StringType}
import org.mule.weave.v2.model.values.{BinaryValue, ObjectValue, StringValue, Value, ValueProvider}
import org.mule.weave.v2.module.reader.AutoPersistedOutputStream
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, Writer}
import org.mule.weave.v2.module.{DataFormat, DataFormatManager}
import org.mule.weave.v2.parser.location.{LocationCapable, UnknownLocation}
import org.mule.weave.v2.parser.module.MimeType

import scala.io.Source

class WriteFunctionValue extends TernaryFunctionValue {


  override val First: AnyType.type = AnyType
  override val Second: StringType.type = StringType
  override val secondDefaultValue: Option[ValueProvider] = Some(ValueProvider(StringValue(WriteFunctionValue.DATA_WEAVE_MIMETYPE)))
  override val Third: ObjectType.type = ObjectType
  override val thirdDefaultValue: Option[ValueProvider] = Some(ValueProvider(ObjectValue.empty))

  override def doExecute(valueToWrite: First.V, outputType: Second.V, writerPropertiesValue: Third.V)(implicit ctx: EvaluationContext): Value[_] = {
    var evaluatedOutputType: String = outputType.evaluate.toString
    var module: DataFormat[_, _] = null
    var mimeType: MimeType = null
    // A slash marks a content type such as "application/json", which keeps its parameters;
    // otherwise the value is a format name such as "json", and that format's default MIME type,
    // stripped of parameters, replaces it for the schema.
    if (evaluatedOutputType.contains("/")) {
      module = DataFormatManager.byContentTypeValue(outputType)
      mimeType = MimeType.fromSimpleString(evaluatedOutputType)
    } else {
      module = DataFormatManager.byNameValue(outputType)
      mimeType = module.defaultMimeType
      evaluatedOutputType = mimeType.toStringWithoutParameters
    }
    // The writer is closed in the finally block whether writing succeeds or throws.
    val writer: Writer = module.writer(None, mimeType)
    try {
      val writerProperties = writerPropertiesValue.evaluate.toIterator
      writerProperties.
        withFilter(entry => entry != null).
        foreach(entry => {
          val key = entry._1
          val value = entry._2
          val propertyName = key.evaluate.name
          writer.setOption(key.location(), propertyName, value.evaluate)
        })
      val result = WriteFunctionValue.doWriteValue(valueToWrite, writer, module, this, ctx)
      // Tagging the result with the resolved MIME type lets later consumers know which format
      // produced the content.
      val schema = Schema(Seq(SchemaProperty(StringValue(Schema.MIME_TYPE_PROPERTY_NAME), StringValue(evaluatedOutputType))))
      result match {
        case Left(str) => StringValue(str, this, Some(schema))
        // A binary result is read fully into memory here.
        case Right(bytes) => BinaryValue(bytes.readAllBytes(), this, BinaryType.withSchema(Some(schema)))
      }
    } finally {
      closeQuietly(writer)
    }
  }

  /**
   * Exceptions from close are swallowed, so they cannot replace the result or an exception already
   * thrown while writing.
   */
  private def closeQuietly(writer: Writer): Unit = {
    try {
      writer.close()
    } catch {
      case _: Exception => {
        // no op
      }
    }
  }

}

object WriteFunctionValue {

  val DATA_WEAVE_MIMETYPE = "application/dw"

  val maxValueLength: Integer = RuntimeConfigProperties.MAX_STRING_VALUE_MESSAGE_LENGTH

  private def processResult(stream: InputStream, charset: String, dataFormat: DataFormat[_, _], parentContext: EvaluationContext): Either[String, SeekableStream] = {
    // Binary formats are never decoded as text; a plain stream is wrapped so it becomes seekable.
    if (dataFormat.binaryFormat) {
      Right[String, SeekableStream](stream match {
        case seekableStream: SeekableStream => seekableStream
        case _ => SeekableStream(stream)(parentContext)
      })
    } else {
      val source: Source = Source.fromInputStream(stream, charset)
      try {
        // mkString decodes the whole stream in one pass; if the bytes are malformed for the
        // charset, the stream is returned as binary instead of text.
        val result = Left[String, SeekableStream](source.mkString)
        source.close()
        result
      } catch {
        case _: MalformedInputException => {
          Right[String, SeekableStream](stream match {
            case seekableStream: SeekableStream => seekableStream
            case _ => SeekableStream(stream)(parentContext)
          })
        }
        // Any other error closes the source and is rethrown unchanged.
        case e: Throwable => {
          source.close()
          throw e//some other exception, we don't know how to deal with it
        }
      }
    }
  }

  private def doWriteValue(value: Value[_], writer: Writer, dataFormat: DataFormat[_,_], location: LocationCapable, context: EvaluationContext): Either[String, SeekableStream] = {
    // The writer's output is complete only after endDocument, so the charset and result are read
    // afterwards.
    writer.startDocument(location)
    writer.writeValue(value)(context)
    writer.endDocument(location)

    // The charset comes from the writer's own encoding setting when it has one, otherwise from the
    // format's default, and otherwise from the runtime's default charset service.
    val charset: java.nio.charset.Charset = writer.settings match {
      case c: ConfigurableEncoding => c.charset(context)
      case _ => dataFormat.defaultCharset match {
        case None =>
          context.serviceManager.charsetProviderService.defaultCharset()
        case Some(charset) =>
          charset
      }
    }

    // Byte arrays and auto-persisted outputs are reopened as input streams; null yields the text
    // "null", and any other object yields its string form.
    writer.result match {
      case result: ByteArrayOutputStream => processResult(new ByteArrayInputStream(result.toByteArray), charset.name(), dataFormat, context)
      case result: AutoPersistedOutputStream => processResult(result.toInputStream(context), charset.name(), dataFormat, context)
      case result: SeekableStream => processResult(result, charset.name(), dataFormat, context)
      case result: InputStream => processResult(result, charset.name(), dataFormat, context)
      case null => Left[String, SeekableStream]("null")
      case result@_ => Left[String, SeekableStream](String.valueOf(result))
    }

  }

  def toDwString(value: Value[_], maxLength: Int)(implicit ctx: EvaluationContext): String = {
    val text = toDwString(value)
    // With maxLength 5, "abcdefg" becomes "abcde...", so the result can be up to three characters
    // longer than maxLength.
    if (text.length > maxLength) text.substring(0, maxLength) + "..." else text
  }

  /**
   * Dataweave string representation of the value.
   */
  def toDwString(value: Value[_], ignoreSchema : Boolean = false)(implicit ctx: EvaluationContext): String = {
    try {
      val maybeFormat = DataFormatManager.byContentType(DATA_WEAVE_MIMETYPE)
      maybeFormat match {
        // If no DataWeave format is registered, the evaluated value's plain string form is
        // returned.
        case None => String.valueOf(value.evaluate)
        case Some(dataFormat) => {
          TryClose(() => {
            dataFormat.writer(None)
          }, { writer: Writer =>
            // An empty indent gives compact output; any binary result is returned as Base64 text.
            writer.setOption(UnknownLocation, "indent", "")
            writer.setOption(UnknownLocation, "ignoreSchema", ignoreSchema)
            val result = doWriteValue(value, writer, dataFormat, value, ctx)
            result match {
              case Left(str) => str
              case Right(bytes) => java.util.Base64.getEncoder.encodeToString(bytes.readAllBytes())
            }
          })
        }
      }
    } catch {
      // On any failure, arrays render as "[...]", objects as "{...}" and other values by
      // concatenation, and the stack trace is logged rather than rethrown.
      case e: Exception => {
        val result = {
          if (ArrayType.accepts(value)) {
            "[...]"
          } else if (ObjectType.accepts(value)) {
            "{...}"
          } else "" + value
        }
        val writer: StringWriter = new StringWriter
        e.printStackTrace(new PrintWriter(writer))
        val className = if (value != null) value.getClass.getSimpleName else "Null"
        val message = s"Unexpected error while evaluating `WriteFunctionValue.toDwString( ${value.valueType} {class:'${className}'} )`. Reason :\n" + writer.toString
        ctx.serviceManager.loggingService.logError(message)
        result
      }
    }
  }

}

package org.mule.weave.v2.el

import java.io.ByteArrayInputStream
import java.io.InputStream

import org.mule.runtime.api.el.BindingContext
import org.mule.runtime.api.el.ExpressionFunction
import org.mule.runtime.api.metadata.TypedValue
import org.mule.runtime.api.streaming.`object`.CursorIterator
import org.mule.runtime.api.streaming.`object`.CursorIteratorProvider
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider
import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.el.utils.MediaTypeHelper
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.IteratorArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.pojo.reader.JavaValue
import org.mule.weave.v2.module.reader.SourceProvider

import scala.collection.JavaConverters._

/**
  * The bindings of an evaluation as inputs of the expression.
  */
class MuleRuntimeValueContext(bindingContext: BindingContext) {

  lazy val identifiers: Seq[String] = bindingContext.identifiers().asScala.toSeq

  def lookup(name: String): Option[TypedValue[_]] = Option(bindingContext.lookup(name).orElse(null))

  def values(implicit ctx: EvaluationContext): Map[String, Value[_]] = {
    identifiers.flatMap(name => lookup(name).map(typedValue => name -> MuleRuntimeValueContext.toValue(typedValue, name))).toMap
  }
}

object MuleRuntimeValueContext {

  /**
    * A function of the runtime is called as one of the language, a cursor provider streams its items, a map of
    * typed values (`variables`) is an object of them, content (text, bytes, a stream) of a media type other than
    * Java's is read in that format, and any other object is a Java value.
    */
  def toValue(typedValue: TypedValue[_], name: String)(implicit ctx: EvaluationContext): Value[_] = {
    val location = () => name
    val mediaType = typedValue.getDataType.getMediaType
    typedValue.getValue match {
      case function: ExpressionFunction => new ExpressionFunctionToFunctionValueAdapter(location, function)
      case cursorProvider: CursorIteratorProvider => new CursorIteratorProviderValue(cursorProvider, location)
      case map: java.util.Map[_, _] if map.values().asScala.forall(_.isInstanceOf[TypedValue[_]]) =>
        ObjectValue(map.asScala.toSeq.map({ case (key, value) => KeyValuePair(KeyValue(String.valueOf(key)), toValue(value.asInstanceOf[TypedValue[_]], s"$name.$key")) }))
      case content@(_: CharSequence | _: Array[Byte] | _: InputStream | _: CursorStreamProvider) if isContent(MediaTypeHelper.toRfcStringWithoutParams(mediaType)) =>
        val format = DataFormatManager.byContentType(MediaTypeHelper.toRfcStringWithoutParams(mediaType))
        format.map(format => {
          val charset = Option(mediaType.getCharset.orElse(null)).getOrElse(ctx.serviceManager.charsetProviderService.defaultCharset())
          val stream = content match {
            case text: CharSequence => new ByteArrayInputStream(text.toString.getBytes(charset))
            case bytes: Array[Byte] => new ByteArrayInputStream(bytes)
            case stream: InputStream => stream
            case provider: CursorStreamProvider => provider.openCursor()
          }
          val reader = format.reader(SourceProvider(stream, charset))
          ctx.registerCloseable(reader)
          reader.read(name)
        }).getOrElse(JavaValue(content, location))
      case other => JavaValue(other, location)
    }
  }

  private def isContent(mime: String): Boolean = mime != "*/*" && mime != "application/java"
}

/**
  * A stream of the runtime: each cursor reads the content from the start.
  */
class WeaveCursorStreamProvider(stream: SeekableStream)(implicit ctx: EvaluationContext) extends CursorStreamProvider {
  override def openCursor(): InputStream = stream.spinOff()

  override def close(): Unit = stream.close()
}

object WeaveCursorStreamProvider {
  def apply(stream: SeekableStream)(implicit ctx: EvaluationContext): WeaveCursorStreamProvider = new WeaveCursorStreamProvider(stream)
}

/**
  * The items of a cursor, each a Java value, read as far as they are selected.
  */
class CursorIteratorArraySeq(cursor: CursorIterator[Any], loc: () => String)
  extends IteratorArraySeq(cursor.asScala.zipWithIndex.map({ case (item, index) => JavaValue(item, () => s"${loc()}[$index]") })) with ArraySeq

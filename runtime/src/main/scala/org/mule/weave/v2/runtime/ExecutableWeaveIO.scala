package org.mule.weave.v2.runtime

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.reader.AutoPersistedOutputStream
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.ConfigurableEncoding
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.DirectiveOption
import org.mule.weave.v2.parser.ast.header.directives.InputDirective
import org.mule.weave.v2.parser.ast.header.directives.NamespaceDirective
import org.mule.weave.v2.parser.ast.structure.BooleanNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.parser.module.MimeType

/**
  * What a script wrote: the bytes written to memory, the target it wrote to, or the object the Java format built, with
  * the mime type and charset it was written in.
  */
class DataWeaveResult(content: Any, val mimeType: String, val charset: Charset) {

  /**
    * Bytes written to memory are handed back as a stream to read them from.
    */
  def getContent: Any = content match {
    case bytes: Array[Byte] => new ByteArrayInputStream(bytes)
    case other => other
  }

  def getBytes: Array[Byte] = content match {
    case bytes: Array[Byte] => bytes
    case other => String.valueOf(other).getBytes(charset)
  }

  def getContentAsString: String = content match {
    case bytes: Array[Byte] => new String(bytes, charset)
    case other => String.valueOf(other)
  }
}

/**
  * Reading the inputs of a script and writing its output through the data formats.
  */
object ExecutableWeaveHelper {

  /**
    * The format of a content type (`application/json`) or of a format id (`json`).
    */
  def dataFormat(mime: String, location: LocationCapable)(implicit ctx: EvaluationContext): DataFormat[_, _] = {
    val found = if (mime.contains("/")) DataFormatManager.byContentType(mime) else DataFormatManager.byName(mime)
    found.getOrElse(throw WeaveRuntimeException(s"Unknown content type `$mime`", location.location()))
  }

  /**
    * An option's value as the options take it: booleans as they are, the rest as text.
    */
  def optionValue(option: DirectiveOption): Any = option.value match {
    case b: BooleanNode => b.value.toBoolean
    case s: StringNode => s.value
    case other => other match {
      case l: org.mule.weave.v2.parser.ast.LiteralValueAstNode => l.literalValue
      case _ => String.valueOf(other)
    }
  }

  /**
    * A reader for each input file: in the format its `input` directive names, else the one of its extension.
    */
  def buildReaders(executable: ExecutableWeave[_ <: AstNode], inputs: Map[String, File], ctx: EvaluationContext): Map[String, Reader] = {
    implicit val c: EvaluationContext = ctx
    inputs.map({ case (name, file) =>
      name -> reader(executable, name, SourceProvider(file, StandardCharsets.UTF_8), dataFormatOf(file)
        .getOrElse(throw WeaveRuntimeException(s"Unable to tell the format of input `$name` from `${file.getName}`", executable.astDocument.location())))
    })
  }

  /**
    * The format of a file's extension (`.json`, or `json` as some formats list it).
    */
  def dataFormatOf(file: File)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    val extension = file.getName.substring(file.getName.lastIndexOf('.') + 1)
    DataFormatManager.byExtension("." + extension).orElse(DataFormatManager.byExtension(extension))
  }

  /**
    * A reader of the input `name` in the format its `input` directive names, else in `format`, with the directive's
    * options.
    */
  def reader(executable: ExecutableWeave[_ <: AstNode], name: String, source: SourceProvider, format: => DataFormat[_, _])(implicit ctx: EvaluationContext): Reader = {
    val directive = executable.astDocument match {
      case d: DocumentNode => d.header.directives.collectFirst({ case i: InputDirective if i.variable.name == name => i })
      case _ => None
    }
    val reader = directive.map(d => dataFormat(d.mime.mime, d.mime)).getOrElse(format).reader(source)
    directive.foreach(_.options.foreach(o => reader.setOption(o.location(), o.name.name, optionValue(o))))
    reader
  }

  /**
    * Writes the value in outputMimeType, else in the format of the script's `output` directive (with its writer
    * options), else in defaultOutputMimeType.
    */
  def write(executable: ExecutableWeave[_ <: AstNode], value: Value[_], target: Option[Any], defaultOutputMimeType: String, outputMimeType: Option[String] = None)(implicit ctx: EvaluationContext): DataWeaveResult = {
    val (writer, mimeType) = this.writer(executable, target, defaultOutputMimeType, outputMimeType)
    write(executable, value, writer, mimeType)
  }

  /**
    * The writer the value is written with (write's choice of format and options), and its mime type.
    */
  def writer(executable: ExecutableWeave[_ <: AstNode], target: Option[Any], defaultOutputMimeType: String, outputMimeType: Option[String])(implicit ctx: EvaluationContext): (Writer, MimeType) = {
    // An outputMimeType given by the caller replaces the script's directive, with its options.
    val output = if (outputMimeType.isDefined) None else executable.declaredOutput()
    val mime = outputMimeType.orElse(output.map(_.mime.mime)).getOrElse(defaultOutputMimeType)
    val format = dataFormat(mime, output.map(_.mime).getOrElse(executable.astDocument))
    val mimeType = if (mime.contains("/")) MimeType.fromSimpleString(mime) else format.defaultMimeType
    val writer = format.writer(target, mimeType)
    output.foreach(_.options.foreach(o => writer.setOption(o.location(), o.name.name, optionValue(o))))
    (writer, mimeType)
  }

  def write(executable: ExecutableWeave[_ <: AstNode], value: Value[_], writer: Writer, mimeType: MimeType)(implicit ctx: EvaluationContext): DataWeaveResult = {
    try {
      writer.startDocument(executable.astDocument)
      // The namespaces the script declares, for the formats that write them (XML).
      executable.astDocument match {
        case d: DocumentNode => d.header.directives.collect({ case n: NamespaceDirective => writer.defineNamespace(n, n.prefix.name, n.uri.value) })
        case _ =>
      }
      writer.writeValue(value)
      writer.endDocument(executable.astDocument)
      val charset = writer.settings match {
        case e: ConfigurableEncoding => e.charset
        case _ => ctx.serviceManager.charsetProviderService.defaultCharset()
      }
      // What was written to memory is read back now, while the context that holds its buffer is open.
      val content = writer.result match {
        case buffer: AutoPersistedOutputStream => buffer.toInputStream.readAllBytes()
        case other => other
      }
      new DataWeaveResult(content, mimeType.toStringWithoutParameters(), charset)
    } finally {
      writer.close()
    }
  }
}

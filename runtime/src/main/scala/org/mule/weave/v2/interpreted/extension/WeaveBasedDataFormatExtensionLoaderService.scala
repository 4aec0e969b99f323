package org.mule.weave.v2.interpreted.extension

import java.io.OutputStream

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.Frame
import org.mule.weave.v2.interpreted.Interpreter
import org.mule.weave.v2.interpreted.InterpreterRuntime
import org.mule.weave.v2.interpreted.RuntimeModuleNodeCompiler
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.ConfigurableEncoding
import org.mule.weave.v2.module.writer.DeferredWriter
import org.mule.weave.v2.module.writer.TargetProvider
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.module.MimeType
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResourceResolver

/**
  * The contexts the modules that declare data formats are parsed in, their imports found through parser.
  */
class ParsingContextCreator(parser: ModuleParserManager) {
  /**
   * Each call builds a new context, so resources are parsed independently of one another.
   */
  def createParsingContext(name: NameIdentifier): ParsingContext = ParsingContext(name, parser, isMain = false)
}

object ParsingContextCreator {
  def apply(parser: ModuleParserManager): ParsingContextCreator = new ParsingContextCreator(parser)
}

/**
  * Data formats written in the language. Each module `META-INF/dw-extensions.dwl` that the resolver finds declares
  * formats as variables, the variable's name being the format's:
  * {{{
  *   var lines = {acceptedMimeTypes: ["text/x-lines"], fileExtensions: [".lines"],
  *                reader: (text, settings) -> text splitBy "\n", writer: (value, settings) -> value joinBy "\n"}
  * }}}
  */
class WeaveBasedDataFormatExtensionLoaderService(creator: ParsingContextCreator, resolver: WeaveResourceResolver, compiler: RuntimeModuleNodeCompiler) extends DataFormatExtensionsLoaderService {

  override protected def loadModules()(implicit ctx: EvaluationContext): Seq[DataFormat[_, _]] = {
    val name = WeaveBasedDataFormatExtensionLoaderService.EXTENSIONS_MODULE
    // resolveAll can return several resources. Each one contributes its own formats, and a broken
    // one contributes an empty Seq instead of aborting the whole load.
    resolver.resolveAll(name).flatMap(resource => {
      val parsingContext = creator.createParsingContext(name)
      val result = ModuleParser.parse(ModuleParser.scopePhase, resource, parsingContext)
      if (!result.hasResult() || result.hasErrors()) {
        // Each error is a (location, message) pair, rendered as "message at location"; the lines
        // are joined with newlines into one log entry.
        val errors = result.errorMessages.map(m => s"${m._2.message} at ${m._1.locationString}").mkString("\n")
        ctx.serviceManager.loggingService.logError(s"Data formats of `${resource.url()}` not loaded: $errors")
        Seq()
      } else {
        // The frame has no parent, and its runtime gets the compiler, so the module's imports are
        // resolved parent first, then by the compiler's own parser.
        val frame = new Frame(None, new InterpreterRuntime(parsingContext, Some(compiler)))
        val ex = ExecutionContext(frame, ctx)
        Interpreter.bindDirectives(result.getResult().astNode.elements, frame, ex)
        // Sorting by variable name makes the formats' order independent of the frame's map order;
        // for example, variables `yaml2` and `lines` yield `lines` first.
        frame.values.toSeq.sortBy(_._1).flatMap({ case (formatName, value) =>
          Interpreter.unwrap(value)(ex) match {
            // Only object-valued variables become formats; functions, strings and other values are
            // dropped without any message.
            case o: ObjectValue => Some(new WeaveBasedDataFormat(formatName, o.evaluate(ex), ex))
            case _ => None
          }
        })
      }
    })
  }
}

object WeaveBasedDataFormatExtensionLoaderService {

  /**
   * The two segments name the resource `META-INF/dw-extensions` that the resolver looks up.
   */
  val EXTENSIONS_MODULE: NameIdentifier = NameIdentifier("META-INF::dw-extensions")

  def apply(creator: ParsingContextCreator, resolver: WeaveResourceResolver, compiler: RuntimeModuleNodeCompiler): WeaveBasedDataFormatExtensionLoaderService = {
    new WeaveBasedDataFormatExtensionLoaderService(creator, resolver, compiler)
  }
}

/**
 * The declaration and loadContext come from loadModules, so every field lookup evaluates against
 * the module's execution context, not the reader's or writer's.
 */
class WeaveBasedDataFormat(formatName: String, declaration: ObjectSeq, loadContext: EvaluationContext) extends DataFormat[Settings, WeaveBasedWriterSettings] {

  /**
   * Scans the declaration's pairs linearly, comparing each key's local name. With duplicate keys
   * the first one wins; a missing key gives None.
   */
  private def field(name: String): Option[Value[_]] = declaration.toSeq()(loadContext).find(_._1.evaluate(loadContext).name == name).map(_._2)

  private def strings(name: String): Seq[String] = {
    implicit val ctx: EvaluationContext = loadContext
    // A missing field gives an empty Seq; otherwise the value is coerced to an array and each
    // element to a string, so `["text/x-lines"]` gives Seq("text/x-lines").
    field(name).map(v => ArrayType.coerce(v).evaluate.toSeq().map(s => StringType.coerce(s).evaluate.toString)).getOrElse(Seq())
  }

  /**
   * Both a missing field and a non-function field throw, with a message naming the format and the
   * field.
   */
  private def function(name: String): FunctionValue = field(name).map(_.evaluate(loadContext)).collect({ case f: FunctionValue => f })
    .getOrElse(throw new IllegalArgumentException(s"Data format `$formatName` declares no `$name` function"))

  /**
   * Being lazy, a declaration without `reader` still loads; the exception surfaces only on the
   * first read.
   */
  private lazy val readerFunction = function("reader")

  private lazy val writerFunction = function("writer")

  override def name(): String = formatName

  /**
   * This is evaluated when the format is constructed, that is, during loadModules.
   */
  override val acceptedMimeTypes: Seq[MimeType] = strings("acceptedMimeTypes").map(MimeType.fromSimpleString)

  /**
   * Falls back to `application/<name>` when no mime types are declared, so format `lines` gets
   * `application/lines`.
   */
  override val defaultMimeType: MimeType = acceptedMimeTypes.headOption.getOrElse(new MimeType("application", formatName))

  override def fileExtensions: Seq[String] = strings("fileExtensions")

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new Reader {
    override val settings: Settings = createReaderSettings()

    override def getName(): String = formatName

    override def dataFormat: Option[DataFormat[_, _]] = Some(WeaveBasedDataFormat.this)

    override protected def doRead(name: String): Value[_] = {
      // The whole input is read into memory and decoded with the source's charset before the
      // function runs.
      val text = new String(source.asInputStream.readAllBytes(), source.charset)
      // Every setting value is passed as a string via String.valueOf, so a boolean true arrives as
      // "true".
      readerFunction.call(StringValue(text), ObjectValue(ObjectSeq(settings.settingsValues.mapValues(v => StringValue(String.valueOf(v))).toMap)))
    }

    override def close(): Unit = source.close()
  }

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): Writer = {
    DeferredWriter((tp: TargetProvider, writerSettings: WeaveBasedWriterSettings) => new Writer {
      // The stream is opened on first use by write, flush or result.
      private lazy val os: OutputStream = tp.asOutputStream(ctx)

      override val settings: Settings = writerSettings

      override def result: Any = os

      override def dataFormat: Option[DataFormat[_, _]] = Some(WeaveBasedDataFormat.this)

      override protected def doWriteValue(value: Value[_])(implicit writeContext: EvaluationContext): Unit = {
        val options = ObjectValue(ObjectSeq(settings.settingsValues.mapValues(v => StringValue(String.valueOf(v))).toMap))
        // The function's result is coerced to a string in the write context and encoded with the
        // writer's configured charset.
        val text = StringType.coerce(writerFunction.call(value, options)(writeContext))(writeContext).evaluate(writeContext).toString
        os.write(text.getBytes(writerSettings.charset(writeContext)))
      }

      override def flush(): Unit = os.flush()
    }, TargetProvider(target), createWriterSettings())
  }

  /**
   * The reader's settings declare no options of their own.
   */
  override protected def readerSettings(): Settings = new Settings {}

  override protected def writerSettings(): WeaveBasedWriterSettings = new WeaveBasedWriterSettings(this)
}

class WeaveBasedWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings with ConfigurableEncoding

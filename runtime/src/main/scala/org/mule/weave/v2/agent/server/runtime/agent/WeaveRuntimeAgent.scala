package org.mule.weave.v2.agent.server.runtime.agent

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.mule.weave.v2.agent.commons.dto.FailedPreviewResult
import org.mule.weave.v2.agent.commons.dto.FileElement
import org.mule.weave.v2.agent.commons.dto.InferImplicitWeaveTypes
import org.mule.weave.v2.agent.commons.dto.LoadModule
import org.mule.weave.v2.agent.commons.dto.PreviewResult
import org.mule.weave.v2.agent.commons.dto.SuccessPreviewResult
import org.mule.weave.v2.agent.commons.dto.WeaveLogMessage
import org.mule.weave.v2.agent.commons.dto.WeaveTypeEntry
import org.mule.weave.v2.agent.server.util.WeaveRuntimeUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.service.DefaultSecurityManagerService
import org.mule.weave.v2.model.service.DefaultSettingsService
import org.mule.weave.v2.model.service.InMemoryLoggingService
import org.mule.weave.v2.model.service.PrivilegesSecurityManagerService
import org.mule.weave.v2.model.service.SecurityManagerService
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.playground.functions.WeaveTypeOfFunction
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.runtime.ExecutableWeave
import org.mule.weave.v2.runtime.ExecutableWeaveHelper
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.SPIBasedModuleLoaderProvider
import org.mule.weave.v2.sdk.WeaveResourceFactory

/**
  * What the agent's commands do with the language runtime: run a preview, load a module, infer the types of
  * samples.
  */
object WeaveRuntimeAgent {

  private val DEFAULT_OUTPUT = "application/dw"

  /**
    * Runs `script` on the inputs, each read in its mime type, and answers the bytes it wrote with their mime type,
    * extension and encoding, or why it failed; both with the messages the script logged.
    */
  def execute(inputs: Array[FileElement], script: String, identifier: String, maxTime: Long, classpath: Array[String],
              runtimeProperties: Map[String, String], outputMimeType: Option[String], unsecured: Boolean): PreviewResult = {
    val logging = new InMemoryLoggingService
    def messages: Seq[WeaveLogMessage] = logging.logs.toList.map(entry => WeaveLogMessage(entry.message, entry.timestamp))
    // The given properties come first; the rest of the settings are read from the system properties.
    val settings = new DefaultSettingsService(name => runtimeProperties.get(name).orElse(Option(System.getProperty(name))))
    val security = if (unsecured) DefaultSecurityManagerService else new PrivilegesSecurityManagerService(Seq())
    val serviceManager = ServiceManager(logging, Map[Class[_], Any](classOf[SecurityManagerService] -> security), Some(settings))

    val task = new FutureTask[PreviewResult](() => WeaveRuntimeUtils.runWithinClasspath(classpathOrNull(classpath)) { () =>
      preview(inputs, script, identifier, outputMimeType, classpathOrNull(classpath) != null, EvaluationContext(serviceManager), messages)
    })
    // Its own thread, so that a script that runs for too long can be stopped.
    val runner = new Thread(task, s"preview-$identifier")
    runner.setDaemon(true)
    runner.start()
    try {
      task.get(maxTime, TimeUnit.MILLISECONDS)
    } catch {
      case _: TimeoutException =>
        runner.interrupt()
        // The interpreter doesn't look at interruptions, so the thread is stopped.
        runner.stop()
        FailedPreviewResult(s"Timeout: `$identifier` ran for more than $maxTime ms.", messages)
      case e: ExecutionException =>
        FailedPreviewResult(String.valueOf(e.getCause.getMessage), messages)
    }
  }

  private def preview(inputs: Array[FileElement], script: String, identifier: String, outputMimeType: Option[String],
                      ownClasspath: Boolean, ctx: EvaluationContext, messages: => Seq[WeaveLogMessage]): PreviewResult = {
    implicit val context: EvaluationContext = ctx
    try {
      // A request's own class path gets its own module parser, so that its modules don't answer later requests.
      val parsingContext =
        if (ownClasspath) ParsingContext(NameIdentifier(identifier), ParsingContextFactory.createDefaultModuleParserManager(Seq()))
        else ParsingContextFactory.createParsingContext(NameIdentifier(identifier))
      inputs.foreach(input => parsingContext.addImplicitInput(input.name, None))
      val result = WeaveCompiler.compile(WeaveResourceFactory.fromContent(identifier, script), parsingContext)
      if (result.hasErrors()) {
        FailedPreviewResult(result.errorMessages.map(m => s"${m._2.message}\n${m._1.locationString()}").mkString("\n\n"), messages)
      } else {
        val executable = result.getResult().executable
        val values = inputs.map(input => input.name -> read(executable, input)).toMap
        val output = ExecutableWeaveHelper.write(executable, executable.evaluate(values), None, DEFAULT_OUTPUT, outputMimeType)
        val extension = DataFormatManager.byContentType(output.mimeType).flatMap(_.fileExtensions.headOption).getOrElse("")
        SuccessPreviewResult(output.getBytes, output.mimeType, extension, output.charset.name(), messages)
      }
    } finally {
      ctx.close()
    }
  }

  private def read(executable: ExecutableWeave[_ <: AstNode], input: FileElement)(implicit ctx: EvaluationContext): Value[_] = {
    val source = SourceProvider(new ByteArrayInputStream(input.content), StandardCharsets.UTF_8)
    ExecutableWeaveHelper.reader(executable, input.name, source, ExecutableWeaveHelper.dataFormat(input.mimeType, UnknownLocationCapable)).read(input.name)
  }

  // No classpath, or an empty one, keeps the agent's own: the runtime's modules stay visible.
  private def classpathOrNull(classpath: Array[String]): Array[String] = Option(classpath).filter(_.nonEmpty).orNull

  /**
    * The source and URL of the module `identifier` (`a::b::C`), from the loader named `loader`, else the class path.
    */
  def loadModule(identifier: String, loader: Option[String], classpath: Array[String]): LoadModule = {
    WeaveRuntimeUtils.runWithinClasspath(classpathOrNull(classpath)) { () =>
      val name = NameIdentifier(identifier, loader)
      val parsingContext = ParsingContextFactory.createParsingContext(name)
      val loaders = ModuleLoaderManager(Seq(ModuleLoader(ClassLoaderWeaveResourceResolver())), SPIBasedModuleLoaderProvider).loader(name)
      loaders.toStream.flatMap(_.resource(name, parsingContext)).headOption match {
        case Some(resource) => LoadModule(Some(resource.content()), Some(resource.url()))
        case None => LoadModule(None, None)
      }
    }
  }

  /**
    * The type of each sample, read in its mime type, as text (`{name: String}`); `Any` where it can't be told.
    */
  def inferWeaveTypes(inputs: Array[FileElement]): Array[WeaveTypeEntry] = {
    implicit val ctx: EvaluationContext = EvaluationContext()
    try {
      val typeOf = new WeaveTypeOfFunction()
      inputs.map(input => {
        val inferred = typeOf.call(ctx, StringValue(new String(input.content, StandardCharsets.UTF_8)), StringValue(input.mimeType),
          StringValue(StandardCharsets.UTF_8.name()), ObjectValue(Seq[KeyValuePair]()))
        val text = inferred match {
          case string: StringValue => string.evaluate.toString
          case _ => "Any"
        }
        WeaveTypeEntry(input.name, text)
      })
    } finally {
      ctx.close()
    }
  }

  def inferImplicitWeaveTypes(inputs: Array[FileElement]): InferImplicitWeaveTypes = InferImplicitWeaveTypes(inferWeaveTypes(inputs))
}

/*
 * Compiles DataWeave expressions for the Mule runtime and caches successful compilations by script
 * text. parseWithCache consults a size-bounded Caffeine cache and calls parseScriptNoCache on a
 * miss. It turns parse errors and any other failure into an ExpressionExecutionException.
 * parseScriptNoCache joins the service-level modules with per-call modules taken from the context
 * classloader and the given expression modules, registers context variable names as implicit
 * inputs and compiles without type checking. Data-format extensions come from the built-in
 * defaults plus DataWeave-based ones compiled by the service-level parser and compiler.
 */
package org.mule.weave.v2.el

import com.github.benmanes.caffeine.cache.{Cache, Caffeine}
import org.mule.runtime.api.el.{ExpressionExecutionException, ExpressionModule}
import org.mule.runtime.api.i18n.I18nMessageFactory
import org.mule.weave.v2.WeaveScriptingLanguageConfigProperties
import org.mule.weave.v2.el.module.MuleModuleLoader
import org.mule.weave.v2.interpreted.RuntimeModuleNodeCompiler
import org.mule.weave.v2.interpreted.extension.{ParsingContextCreator, WeaveBasedDataFormatExtensionLoaderService}
import org.mule.weave.v2.module.{CompositeDataFormatExtensionsLoaderService, DefaultDataFormatExtensionsLoaderService}
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{CompositeModuleParsingPhasesManager, ModuleLoader, ModuleLoaderManager, ModuleParsingPhasesManager, ParsingContext, PhaseResult, PrintlnParsingNotificationListener}
import org.mule.weave.v2.runtime.{CompilationResult, WeaveCompiler}
import org.mule.weave.v2.sdk.{ClassLoaderWeaveResourceResolver, WeaveResourceFactory}
import org.slf4j.LoggerFactory

class WeaveScriptingParser(serviceLevelModules: MuleServiceLevelModuleManager = new MuleServiceLevelModuleManager()) {

  private final val logger = LoggerFactory.getLogger(classOf[WeaveScriptingParser])
  /**
   * Entries are keyed only by script text, so the variables and modules passed on a later call for
   * the same script are not consulted.
   */
  private final val compilationCache: Cache[String, CompilationResult[DocumentNode]] = Caffeine.newBuilder()
    .maximumSize(WeaveScriptingLanguageConfigProperties.PARSER_CACHE_SIZE).build()

  private final val dataFormatLoader: CompositeDataFormatExtensionsLoaderService = {
    val resolver = ClassLoaderWeaveResourceResolver()
    val loaderService = WeaveBasedDataFormatExtensionLoaderService(ParsingContextCreator(serviceLevelModules.serviceLevelParser), resolver, serviceLevelModules.serviceLevelCompiler)
    CompositeDataFormatExtensionsLoaderService(DefaultDataFormatExtensionsLoaderService, loaderService)
  }

  def getDataFormatLoaderService(): CompositeDataFormatExtensionsLoaderService = dataFormatLoader

  /**
   * contextVariables and modules are by-name and are evaluated only on a cache miss.
   */
  def parseWithCache(script: String, contextVariables: => Iterable[String], modules: => Seq[ExpressionModule]): CompilationResult[DocumentNode] = {
    // Hits return here without entering the compute path or the try block.
    val value = compilationCache.getIfPresent(script)
    if (value != null) {
      value
    } else {
      try {
        // Caffeine computes each key once; if the loader throws, nothing is cached and the
        // exception propagates to the catch below.
        compilationCache.get(script, (_: String) => {
          val result: PhaseResult[CompilationResult[DocumentNode]] = parseScriptNoCache(script, contextVariables, modules)
          if (result.hasErrors) {
            throw new ExpressionExecutionException(I18nMessageFactory.createStaticMessage(s"Script '${script} ' has errors: \n\t${getErrorMessagesAsString(result)}"))
          } else {
            result.getResult()
          }
        })
      } catch {
        case e: Exception =>
          // If an ExpressionExecutionException is the cause of the caught exception, it is
          // rethrown as is. Any other exception, including one thrown directly by the loader, is
          // rewrapped with only its message.
          e.getCause match {
            case ee: ExpressionExecutionException => throw ee
            case _ => throw new ExpressionExecutionException(I18nMessageFactory.createStaticMessage(e.getMessage))
          }
        // Errors and other non-Exception throwables are also surfaced as
        // ExpressionExecutionException.
        case t: Throwable => throw new ExpressionExecutionException(I18nMessageFactory.createStaticMessage(t.getMessage))
      }
    }
  }

  def parseScriptNoCache(script: String, contextVariables: => Iterable[String], modules: => Seq[ExpressionModule]): PhaseResult[CompilationResult[DocumentNode]] = {
    if (logger.isDebugEnabled) {
      logger.debug(s"Parsing weave expression: `${script}`")
    }
    //Create a parsing phase with default modules
    val localModules = ModuleParsingPhasesManager(ModuleLoaderManager(ModuleLoader(ClassLoaderWeaveResourceResolver.contextClassloaderOnly), MuleModuleLoader(modules)))
    val parsingPhase = new CompositeModuleParsingPhasesManager(serviceLevelModules.serviceLevelParser, localModules)
    // The script is parsed under the anonymous name, with index 0 and not as a main script.
    val context = ParsingContext(NameIdentifier.anonymous, parsingPhase, 0, isMain = false)
    // This flag enables the profiler on the Parser
    if (WeaveScriptingLanguageConfigProperties.PARSER_PROFILER) {
      context.notificationManager.addListener(new PrintlnParsingNotificationListener)
    }
    // Register the context variables as implicit inputs
    contextVariables.foreach(name => {
      // Each variable name is declared with no type, so it can be referenced without type
      // information.
      context.addImplicitInput(name, None)
    })
    // Parse the expression
    WeaveCompiler.compileWithNoCheck(WeaveResourceFactory.fromContent(script), context, RuntimeModuleNodeCompiler(localModules, Some(serviceLevelModules.serviceLevelCompiler)))
  }

  /**
   * Each error is formatted as its message followed by the start line and column, for example "msg
   * at 3 : 5", and the entries are joined with a newline and a tab.
   */
  private def getErrorMessagesAsString(parse: PhaseResult[CompilationResult[DocumentNode]]): String = {
    parse.errorMessages.map(locatedMessage => {
      s"${locatedMessage._2.message} at ${locatedMessage._1.startPosition.line} : ${locatedMessage._1.startPosition.column}"
    }).mkString("\n\t")
  }

}

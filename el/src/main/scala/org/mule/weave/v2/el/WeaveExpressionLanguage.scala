/*
 * Evaluates expressions for the integration runtime. Each evaluate call parses through a parser
 * that every call shares, builds a fresh evaluation context whose services include that call's
 * bindings, runs the executable, writes the result and closes the context. The parser is lazy, so
 * start only forces its construction, and calling start is optional because the first evaluate
 * would build it anyway. Any failure other than ExpressionExecutionException is wrapped into one.
 */
package org.mule.weave.v2.el

import java.io.InputStream
import java.nio.charset.Charset
import java.util.Optional

import org.mule.runtime.api.el.BindingContext
import org.mule.runtime.api.el.ExpressionExecutionException
import org.mule.runtime.api.el.ExpressionLanguage
import org.mule.runtime.api.i18n.I18nMessageFactory
import org.mule.runtime.api.metadata.TypedValue
import org.mule.runtime.api.scheduler.Scheduler
import org.mule.weave.v2.core.io.DefaultMemoryService
import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.el.module.service.BindingContextProviderService
import org.mule.weave.v2.el.utils.MediaTypeHelper
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.runtime.ExecutableWeaveHelper

import scala.collection.JavaConverters._

/**
  * The language as the integration runtime sees it: evaluates expressions on the bindings it is given, each
  * result written in the format of the expression's `output` directive, else the one its bindings imply.
  * Failures reach the runtime as its ExpressionExecutionException.
  */
class WeaveExpressionLanguage(scheduler: Scheduler,
                              charsetProviderService: CharsetProviderService = DefaultCharsetProviderService,
                              moduleManager: MuleServiceLevelModuleManager,
                              settingsService: SettingsService = new DefaultSettingsService(new SystemPropertiesSettings()),
                              memoryService: MemoryService = null,
                              languageLevelService: LanguageLevelService = DefaultLanguageLevelService,
                              notificationService: NotificationService = LoggingNotificationService) extends ExpressionLanguage {

  /**
   * Lazy, so construction stays cheap, and shared by all evaluations, which is what lets its cache
   * serve repeated expressions.
   */
  private lazy val parser = new WeaveScriptingParser(moduleManager)

  /**
    * Builds the parser (its data formats and cache) ahead of the first expression.
    */
  def start(): Unit = parser

  override def evaluate(expression: String, bindingContext: BindingContext): TypedValue[_] = {
    try {
      val valueContext = new MuleRuntimeValueContext(bindingContext)
      // Parsing gets the binding names and the runtime's modules besides the text; a syntax error
      // is thrown here and is wrapped by the outer catch, as the test's "has errors" message
      // shows.
      val executable = parser.parseWithCache(expression, valueContext.identifiers, bindingContext.modules().asScala.toSeq).executable
      // A null memoryService falls back to DefaultMemoryService on every call;
      // BindingContextProviderService carries this evaluation's bindings so that module natives
      // can reach them.
      val services: Map[Class[_], Any] = Map(
        classOf[CharsetProviderService] -> charsetProviderService,
        classOf[MemoryService] -> Option(memoryService).getOrElse(DefaultMemoryService),
        classOf[LanguageLevelService] -> languageLevelService,
        classOf[NotificationService] -> notificationService,
        classOf[DataFormatExtensionsLoaderService] -> parser.getDataFormatLoaderService(),
        classOf[BindingContextProviderService] -> BindingContextProviderService(bindingContext))
      implicit val ctx: EvaluationContext = EvaluationContext(ServiceManager(DefaultLoggingService, services, Some(settingsService)))
      try {
        // Each binding is converted to a value only when its lookup returns one; identifiers whose
        // lookup is empty are left out of the inputs.
        val value = executable.evaluate(valueContext.values)
        // The implicit format is worked out only when no output directive exists; application/java
        // is the fallback handed to the writer lookup.
        val implicitOutput = if (executable.declaredOutput().isDefined) None else Some(MediaTypeHelper.toRfcStringWithoutParams(MuleDataWeaveHelper.inferImplicitOutput(valueContext, executable)))
        val (writer, mimeType) = ExecutableWeaveHelper.writer(executable, None, "application/java", implicitOutput)
        val result = ExecutableWeaveHelper.write(executable, value, writer, mimeType)
        // Bytes stay in memory as a stream the runtime may read many times; an object of the Java format is itself.
        val (content, charset) = result.getContent match {
          case _: InputStream => (SeekableStream(result.getBytes), Optional.of(result.charset))
          case other => (other, Optional.empty[Charset]())
        }
        MuleDataWeaveHelper.asTypedValue(content, charset, writer, Some(result.mimeType))
      } finally {
        // Runs even when evaluation or writing throws, so the readers registered while converting
        // bindings are closed.
        ctx.close()
      }
    } catch {
      // Exceptions already of the runtime's type pass unchanged so they aren't wrapped twice; for
      // others, String.valueOf turns a null message into the text "null".
      case e: ExpressionExecutionException => throw e
      case t: Throwable => throw new ExpressionExecutionException(I18nMessageFactory.createStaticMessage(String.valueOf(t.getMessage)), t)
    }
  }
}

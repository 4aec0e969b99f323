/*
 * Builds DataWeave expression languages for the Mule runtime, all sharing one module manager whose
 * core, runtime, system, arrays, objects, crypto and data-format modules are loaded once at
 * construction. The configuration-aware create derives a language level from the minimum Mule
 * version, settings from the optional feature flagging service, and a buffer-backed memory service
 * from the injected memory management service. It then starts the language before returning it.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.el.{DefaultExpressionLanguageFactoryService, ExpressionLanguage, ExpressionLanguageConfiguration}
import org.mule.runtime.api.memory.provider.`type`.{ByteBufferPoolStrategy, ByteBufferType}
import org.mule.runtime.api.memory.management.MemoryManagementService
import org.mule.runtime.api.meta.MuleVersion
import org.mule.runtime.api.scheduler.{SchedulerConfig, SchedulerService}
import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.utils.DataWeaveVersion

import java.util.Optional
import javax.inject.Inject
import scala.math.min

class WeaveDefaultExpressionLanguageFactoryService(schedulerService: SchedulerService) extends DefaultExpressionLanguageFactoryService {

  /**
   * Created once per factory and passed to every language it creates, so modules loaded here are
   * shared by all of them.
   */
  private val serviceLevelModuleManager = new MuleServiceLevelModuleManager

  serviceLevelModuleManager.loadModule(NameIdentifier.CORE_MODULE)
  serviceLevelModuleManager.loadModule(NameIdentifier.RUNTIME_MODULE)
  serviceLevelModuleManager.loadModule(NameIdentifier.SYSTEM_MODULE)
  serviceLevelModuleManager.loadModule(NameIdentifier.ARRAYS_MODULE)
  serviceLevelModuleManager.loadModule(NameIdentifier.OBJECTS_MODULE)
  serviceLevelModuleManager.loadModule(NameIdentifier.CRYPTO_MODULE)
  serviceLevelModuleManager.loadModule(NameIdentifier.DATA_FORMAT_MODULE)

  /**
   * Starts empty and holds a service only if the runtime injects one; while empty,
   * getMemoryService yields null.
   */
  @Inject
  private val memoryManagementService: Optional[MemoryManagementService] = Optional.empty()

  /**
   * Unlike the configuration-aware create, this one passes only the scheduler and module manager
   * and does not call start().
   */
  override def create(): ExpressionLanguage = new WeaveExpressionLanguage(getScheduler, moduleManager = serviceLevelModuleManager)

  /**
   * Yields null when the factory was built without a scheduler service, as WeaveServiceProvider
   * does for an empty Optional.
   */
  private def getScheduler = {
    if (schedulerService != null) {
      schedulerService.ioScheduler(SchedulerConfig.config().withName("WeaveService"))
    } else {
      null
    }
  }

  /**
   * Names the buffer provider after the app, e.g. app id "app1" gives
   * "org.mule.weave.v2.memory.service: app1"; the same name is also handed to the adapter.
   */
  private def getMemoryService(settingsService: SettingsService, expressionLanguageConfiguration: ExpressionLanguageConfiguration): MemoryService = {
    val DW_MEMORY_SERVICE = "org.mule.weave.v2.memory.service"
    val memoryServiceName = s"$DW_MEMORY_SERVICE: ${expressionLanguageConfiguration.getAppId}"
    if (memoryManagementService.isPresent) {
      val muleMemoryManagementService = memoryManagementService.get();

      // With direct buffers disabled, uses a chunked pool of heap buffers sized by the heap
      // settings; otherwise it uses a fixed pool of direct buffers.
      if (settingsService.memory.disableDirectBuffer) {
        val poolConfiguration = new WeaveByteBufferPoolConfiguration(settingsService.memory.heapMemoryPoolSize,
          settingsService.memory.maxMemoryAllocation,
          ByteBufferPoolStrategy.CHUNKED_BUFFERS_POOL,
          settingsService.memory.heapMemoryBaseByteBufferSize,
          settingsService.memory.heapMemoryGrowthFactor)
        new MuleBufferProviderAdapter(muleMemoryManagementService.getByteBufferProvider(
          memoryServiceName,
          ByteBufferType.HEAP,
          poolConfiguration
        ), settingsService.memory.maxMemoryAllocation, settingsService.memory.bufferSize, muleMemoryManagementService, memoryServiceName)
      } else {
        val poolConfiguration = new WeaveByteBufferPoolConfiguration(settingsService.memory.memoryPoolSize,
          settingsService.memory.maxMemoryAllocation,
          ByteBufferPoolStrategy.FIXED_BUFFERS_POOL)
        new MuleBufferProviderAdapter(muleMemoryManagementService.getByteBufferProvider(
          memoryServiceName,
          ByteBufferType.DIRECT,
          poolConfiguration
        ), settingsService.memory.maxMemoryAllocation, settingsService.memory.bufferSize, muleMemoryManagementService, memoryServiceName)
      }
    } else {
      // Without an injected memory management service, no memory service is passed to the
      // language.
      null
    }
  }

  /**
   * Maps the first two numbers of the minimum Mule version to a DataWeave level, e.g. 4.5.0 gives
   * 2.5 and 5.1 gives min(3, 2) = 2, so 2.1. A null or empty Optional, or a string whose start
   * does not match, gives the default level.
   */
  private def getLanguageLevelService(maybeMinMuleVersion: Optional[MuleVersion]): LanguageLevelService = {
    if (maybeMinMuleVersion != null && maybeMinMuleVersion.isPresent()) {
      val semVerPattern = """^([1-9]\d*)\.(0|[1-9]\d*)""".r
      val muleVersionStr = maybeMinMuleVersion.get().toString
      semVerPattern.findFirstMatchIn(muleVersionStr) match {
        case Some(muleVersion) =>
          // Mule Version (major) to DW Version (major): minus 2, max 2
          val dwMajor = min(muleVersion.group(1).toInt - 2, 2)
          val dwMinor = muleVersion.group(2).toInt
          val dwVersion = new DataWeaveVersion(dwMajor, dwMinor)
          val runtimeVersion = DataWeaveVersion()
          // A level newer than this runtime's own DataWeave version is reported as invalid and the
          // default level is used instead.
          if (dwVersion > runtimeVersion) {
            LoggingNotificationService.notify(s"Found invalid language level, defaulting to ${runtimeVersion.toString}")
            DefaultLanguageLevelService
          } else {
            WeaveLanguageLevelService(dwVersion)
          }
        case None =>
          DefaultLanguageLevelService
      }
    } else DefaultLanguageLevelService
  }

  private def getNotificationService(): NotificationService = LoggingNotificationService

  override def create(expressionLanguageConfiguration: ExpressionLanguageConfiguration): ExpressionLanguage = {
    // Wraps a possibly null feature flagging service so that the property resolver returns None
    // for every property when it is absent.
    val maybeFeatureFlaggingService = Option(expressionLanguageConfiguration.getFeatureFlaggingService)
    val languageLevelService = getLanguageLevelService(expressionLanguageConfiguration.getMinMuleVersion)
    val notificationService = getNotificationService()
    val settingsService = SimpleSettingsService(WeaveRuntimeSettings(MuleRuntimePropertyResolver(maybeFeatureFlaggingService)), languageLevelService, notificationService)
    val expressionLanguage = new WeaveExpressionLanguage(
      getScheduler,
      new MuleCharsetProviderService(expressionLanguageConfiguration.getDefaultEncoding),
      serviceLevelModuleManager, settingsService,
      getMemoryService(settingsService, expressionLanguageConfiguration),
      languageLevelService, notificationService)
    // Started here so callers receive a ready language; the no-argument create skips this step.
    expressionLanguage.start()
    expressionLanguage
  }

  override def getName(): String = "_WeaveELFactory"
}

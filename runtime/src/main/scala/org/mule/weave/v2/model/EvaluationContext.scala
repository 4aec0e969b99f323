package org.mule.weave.v2.model

import java.io.File

import org.mule.weave.v2.core.io.DefaultMemoryService
import org.mule.weave.v2.core.io.MemoryService
import org.mule.weave.v2.core.io.FileHelper
import org.mule.weave.v2.core.io.service.CustomWorkingDirectoryService
import org.mule.weave.v2.core.io.service.WorkingDirectoryService
import org.mule.weave.v2.model.service._
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.module.DefaultDataFormatExtensionsLoaderService

import scala.collection.mutable.ArrayBuffer

/**
 * What a running script needs besides its values: the services, and the resources to release once
 * the execution ends (streams opened while reading inputs register themselves here).
 */
trait EvaluationContext extends AutoCloseable {

  def serviceManager: ServiceManager

  /**
   * When false the caller owns the closing of what was registered (e.g. a lazy result still being
   * written).
   */
  def closeAfterExecution: Boolean

  def registerCloseable(closeable: AutoCloseable): Unit

  override def close(): Unit
}

class DefaultEvaluationContext(val serviceManager: ServiceManager, val closeAfterExecution: Boolean) extends EvaluationContext {

  private val closeables = ArrayBuffer[AutoCloseable]()

  override def registerCloseable(closeable: AutoCloseable): Unit = synchronized {
    closeables += closeable
  }

  /**
   * Closes in reverse order of registration, so a stream is closed before the one it wraps. A failure
   * in one does not stop the others.
   */
  override def close(): Unit = synchronized {
    closeables.reverseIterator.foreach(c => {
      try {
        c.close()
      } catch {
        case _: Exception =>
      }
    })
    closeables.clear()
  }
}

object DefaultEvaluationContext {
  def apply(serviceManager: ServiceManager = ServiceManager(), closeAfterExecution: Boolean = true): DefaultEvaluationContext = {
    new DefaultEvaluationContext(serviceManager, closeAfterExecution)
  }
}

object EvaluationContext {
  def apply(serviceManager: ServiceManager = ServiceManager(), closeAfterExecution: Boolean = true): EvaluationContext = {
    new DefaultEvaluationContext(serviceManager, closeAfterExecution)
  }
}

/**
 * Services the host may replace. The ones not given are built from the settings, lazily, so a
 * context that never touches the disk never creates a working directory.
 */
class ServiceManager(val loggingService: LoggingService,
                     val customService: Map[Class[_], Any],
                     maybeSettings: Option[SettingsService] = None) {

  lazy val settingsService: SettingsService = maybeSettings.orElse(lookupCustomService(classOf[SettingsService])).getOrElse(new DefaultSettingsService(new SystemPropertiesSettings()))

  lazy val securityManager: SecurityManagerService = lookupCustomService(classOf[SecurityManagerService]).getOrElse(DefaultSecurityManagerService)

  lazy val charsetProviderService: CharsetProviderService = lookupCustomService(classOf[CharsetProviderService]).getOrElse(DefaultCharsetProviderService)

  lazy val workingDirectoryService: WorkingDirectoryService = lookupCustomService(classOf[WorkingDirectoryService]).getOrElse({
    // Buffer files go to `weave` under the temporary directory, created on first use.
    CustomWorkingDirectoryService({ val dir = new File(FileHelper.tmpDir(), "weave"); dir.mkdirs(); dir }, settingsService)
  })

  lazy val memoryService: MemoryService = lookupCustomService(classOf[MemoryService]).getOrElse(DefaultMemoryService)

  lazy val languageLevelService: LanguageLevelService = lookupCustomService(classOf[LanguageLevelService]).getOrElse(DefaultLanguageLevelService)

  lazy val dataFormatService: DataFormatExtensionsLoaderService = lookupCustomService(classOf[DataFormatExtensionsLoaderService]).getOrElse(DefaultDataFormatExtensionsLoaderService)

  def lookupCustomService[T](service: Class[T]): Option[T] = {
    customService.get(service).map(_.asInstanceOf[T])
  }
}

object ServiceManager {
  // For Java callers, which can't use the defaults below.
  def apply(): ServiceManager = new ServiceManager(DefaultLoggingService, Map(), None)

  def apply(loggingService: LoggingService = DefaultLoggingService, customService: Map[Class[_], Any] = Map(), settingsService: Option[SettingsService] = None): ServiceManager = {
    new ServiceManager(loggingService, customService, settingsService)
  }
}

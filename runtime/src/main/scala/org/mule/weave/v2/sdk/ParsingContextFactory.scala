package org.mule.weave.v2.sdk

import java.util.ServiceLoader

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.component.ComponentManager
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ModuleLoaderProvider
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.parser.phase.ModuleParsingPhasesManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.parser.phase.ParsingServiceManager

import scala.collection.JavaConverters._

/**
  * The module loaders registered as services (`META-INF/services/org.mule.weave.v2.parser.phase.ModuleLoader`).
  */
object SPIBasedModuleLoaderProvider extends ModuleLoaderProvider {

  override def getModules(): Seq[ModuleLoader] = {
    ServiceLoader.load(classOf[ModuleLoader], classOf[ModuleLoader].getClassLoader).iterator().asScala.toList
  }
}

object ParsingContextFactory {

  /**
    * Finds modules on the class path, then through the registered module loaders.
    */
  def createDefaultModuleParserManager(loaders: Seq[ModuleLoader]): ModuleParserManager = {
    ModuleParsingPhasesManager(ModuleLoaderManager(ModuleLoader(ClassLoaderWeaveResourceResolver()) +: loaders, SPIBasedModuleLoaderProvider))
  }

  // Shared so that the modules of the class path (dw::Core first) are parsed once, not for each script.
  private lazy val defaultModuleParserManager = createDefaultModuleParserManager(Seq())

  def createParsingContext(nameIdentifier: NameIdentifier): ParsingContext = ParsingContext(nameIdentifier, defaultModuleParserManager)

  def createParsingContext(moduleParserManager: ModuleParserManager): ParsingContext = ParsingContext(NameIdentifier.anonymous(), moduleParserManager)

  def createParsingContext(nameIdentifier: NameIdentifier, moduleParserManager: ModuleParserManager, componentManager: ComponentManager, serviceManager: ParsingServiceManager): ParsingContext = {
    val context = ParsingContext(nameIdentifier, moduleParserManager)
    context.componentManager = componentManager
    context.serviceManager = serviceManager
    context
  }

  def createMappingParsingContext(nameIdentifier: NameIdentifier): ParsingContext = createParsingContext(nameIdentifier)
}

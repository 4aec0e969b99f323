package org.mule.weave.v2.parser.phase

import java.util.ServiceLoader

import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * Provides the source of modules. A loader with a `name` serves the names written with that prefix
  * (`java!java::lang::String`); the unnamed ones serve plain names such as `dw::Core`.
  */
trait ModuleLoader {

  def name(): Option[String] = None

  def moduleContent(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[String] = {
    resource(moduleName, parsingContext).map(_.content())
  }

  def resource(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[WeaveResource]

  /**
    * Parses the module. Its messages stay in its own result, apart from those of the script that imports it.
    */
  def loadModule(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    resource(moduleName, parsingContext).map(resource => {
      val moduleContext = parsingContext.child(moduleName)
      ModuleParser.parse(ModuleParser.parsingPhase, resource, moduleContext)
    })
  }
}

/**
  * Loads modules from the `.dwl` files its resolver finds.
  */
class WeaveResourceModuleLoader(resolver: WeaveResourceResolver) extends ModuleLoader {
  override def resource(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[WeaveResource] = resolver.resolve(moduleName)
}

object ModuleLoader {
  def apply(resolver: WeaveResourceResolver): ModuleLoader = new WeaveResourceModuleLoader(resolver)
}

/**
  * Gives more module loaders, found when they are first asked for.
  */
trait ModuleLoaderProvider {
  def getModules(): Seq[ModuleLoader]
}

object EmptyModuleLoaderProvider extends ModuleLoaderProvider {
  override def getModules(): Seq[ModuleLoader] = Seq()
}

class ModuleLoaderManager(loaders: Seq[ModuleLoader], provider: ModuleLoaderProvider) {

  private lazy val allLoaders: Seq[ModuleLoader] = loaders ++ provider.getModules()

  /**
    * The loaders that serve the module's loader prefix, in order.
    */
  def loader(moduleName: NameIdentifier): Seq[ModuleLoader] = allLoaders.filter(_.name() == moduleName.loader)
}

object ModuleLoaderManager {

  def apply(loaders: Seq[ModuleLoader], provider: ModuleLoaderProvider): ModuleLoaderManager = new ModuleLoaderManager(loaders, provider)

  def apply(loaders: ModuleLoader*): ModuleLoaderManager = new ModuleLoaderManager(loaders, EmptyModuleLoaderProvider)
}

/**
  * Parses the modules a script imports, each once.
  */
trait ModuleParserManager {
  def parseModule(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]]
}

object ModuleParserManager {
  def apply(loaderManager: ModuleLoaderManager): ModuleParsingPhasesManager = ModuleParsingPhasesManager(loaderManager)
}

class ModuleParsingPhasesManager(loaderManager: ModuleLoaderManager) extends ModuleParserManager {

  private val cache = mutable.HashMap[NameIdentifier, Option[PhaseResult[ParsingResult[ModuleNode]]]]()

  override def parseModule(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = synchronized {
    cache.getOrElseUpdate(moduleName, loaderManager.loader(moduleName).toStream.flatMap(_.loadModule(moduleName, parsingContext)).headOption)
  }

  def invalidateAll(): Unit = synchronized {
    cache.clear()
  }

  /**
    * Parses the module again when it is next asked for, as its source changed.
    */
  def invalidateModule(moduleName: NameIdentifier): Unit = synchronized {
    cache.remove(moduleName)
  }
}

object ModuleParsingPhasesManager {
  def apply(loaderManager: ModuleLoaderManager): ModuleParsingPhasesManager = new ModuleParsingPhasesManager(loaderManager)
}

/**
  * Looks in `parent` first, then in `child`.
  */
class CompositeModuleParsingPhasesManager(parent: ModuleParserManager, child: ModuleParserManager) extends ModuleParserManager {
  override def parseModule(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    parent.parseModule(moduleName, parsingContext).orElse(child.parseModule(moduleName, parsingContext))
  }
}

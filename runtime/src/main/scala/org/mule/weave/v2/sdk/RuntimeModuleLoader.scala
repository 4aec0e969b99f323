package org.mule.weave.v2.sdk

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ParsingContext

/**
  * Serves the runtime's own modules (`dw::*`) from the runtime's class loader, registered as a service so that
  * a compilation whose class path doesn't hold the runtime (the build plug-in's) still finds `dw::Core`.
  */
class RuntimeModuleLoader extends ModuleLoader {

  private val resolver = ClassLoaderWeaveResourceResolver(classOf[RuntimeModuleLoader].getClassLoader)

  override def resource(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[WeaveResource] = {
    if (moduleName.name.startsWith("dw" + NameIdentifier.SEPARATOR)) resolver.resolve(moduleName) else None
  }
}

/*
 * Resolves modules whose name carries this resolver's loader by asking the agent to load them.
 * Until setAgent supplies an agent, every lookup answers None. The field is volatile so that an
 * agent set on one thread is seen by lookups on another.
 */
package org.mule.weave.lsp.vfs.resource

import org.mule.weave.lsp.agent.WeaveAgentService
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.v2.agent.commons.dto.LoadModule
import org.mule.weave.v2.agent.commons.dto.LoadModuleBody
import org.mule.weave.v2.agent.server.commands.LoadModuleCommand
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceResolver

/**
  * Modules of a loader that only the agent can run (`java!`, `jsonschema!` …), loaded through it.
  */
class CustomLoaderResourceResolver(val loaderName: String, extension: String, eventBus: InternalEventBus) extends WeaveResourceResolver {

  @volatile private var agent: WeaveAgentService = _

  def setAgent(agent: WeaveAgentService): Unit = this.agent = agent

  override def resolve(name: NameIdentifier): Option[WeaveResource] = {
    // Names with another loader, or with none, are left to other resolvers.
    if (agent == null || !name.loader.contains(loaderName)) None else {
      agent.execute(LoadModuleCommand.NAME, LoadModuleBody(name.name, Some(loaderName), agent.classpath())) match {
        // Without a URL from the agent, the resource is named after the module plus the extension,
        // e.g. `a::b::C` with extension `json` gives `a::b::C.json`.
        case LoadModule(Some(content), url) => Some(WeaveResource(url.getOrElse(name.name + "." + extension), content))
        // A reply without content, or of another type, counts as not found.
        case _ => None
      }
    }
  }

  /**
   * Only names are resolved here; every path lookup answers None.
   */
  override def resolvePath(path: String): Option[WeaveResource] = None
}

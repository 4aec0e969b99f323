package org.mule.weave.v2.macros.api

import java.util.Objects

import org.mule.weave.v2.macros.DefaultMacroExpansionEngine
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.sdk.WeaveResourceResolver

trait MacroExpansionEngine {

  /**
   * Expand macros for the given '''baseModule''' allowed to be use from the expansion module given by
   * the '''expansionModulePath'''
   *
   * @param baseModule the module to have the macro expansion
   * @param expansionModulePath the path for the expansion module
   * @return the expanded module
   */
  def expand(baseModule: ModuleNode, expansionModulePath: String): ModuleNode

}

object MacroExpansionEngine {

  def builder(): MacroExpansionEngineBuilder = {
    new MacroExpansionEngineBuilder
  }

  class MacroExpansionEngineBuilder {

    /**
     * Stays null until withWeaveResourceResolver is called, and build rejects that state.
     */
    private var weaveResourceResolver: WeaveResourceResolver = _

    def withWeaveResourceResolver(weaveResourceResolver: WeaveResourceResolver): MacroExpansionEngineBuilder = {
      this.weaveResourceResolver = weaveResourceResolver
      this
    }

    def build(): MacroExpansionEngine = {
      // Throws NullPointerException before any engine is created if no resolver was set or null
      // was passed. Each build call creates a new engine around the same resolver.
      Objects.requireNonNull(weaveResourceResolver, "MacroExpansionEngine 'weaveResourceResolver' must not be null")

      new DefaultMacroExpansionEngine(weaveResourceResolver)
    }
  }

}

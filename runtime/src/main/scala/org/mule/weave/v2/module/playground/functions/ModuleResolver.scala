/*
 * Returns the source text of a module for a two-argument function. The loader name and the module
 * name are both coerced to strings and joined into a NameIdentifier. Each loader that
 * ModuleLoaderManager selects for that identifier through the SPI-based provider is asked for
 * content, and the first content found is returned. The result is always an object with the
 * identifier's name, plus either the content or an error message when no loader yields any.
 */
package org.mule.weave.v2.module.playground.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoaderManager, ParsingContext}
import org.mule.weave.v2.sdk.{ParsingContextFactory, SPIBasedModuleLoaderProvider}

class ModuleResolver extends WeaveFunction2 {

  override def call(ctx: EvaluationContext, loader: Value[_], moduleValue: Value[_]): Value[_] = {
    implicit val context: EvaluationContext = ctx
    val loaderName: String = StringType.coerce(loader).evaluate.toString
    val moduleName: String = StringType.coerce(moduleValue).evaluate.toString

    val moduleNameIdentifier: NameIdentifier = NameIdentifier(moduleName, Some(loaderName))
    val parsingContext: ParsingContext = ParsingContextFactory.createParsingContext(moduleNameIdentifier)
    // A new manager with an empty loader sequence is built on every call, so only the loaders from
    // the SPI-based provider are consulted.
    val loaders = ModuleLoaderManager(Seq(), SPIBasedModuleLoaderProvider).loader(moduleNameIdentifier)
    // The first loader that provides content for the module wins
    val mayBeContent = loaders.flatMap(_.moduleContent(moduleNameIdentifier, parsingContext)).headOption

    mayBeContent match {
      case Some(content) =>
        ObjectValue(Seq(
          KeyValuePair(KeyValue("content"), StringValue(content)),
          KeyValuePair(KeyValue("identifier"), StringValue(moduleNameIdentifier.name))
        ))
      case None =>
        ObjectValue(Seq(
          KeyValuePair(KeyValue("errorMessage"), StringValue(s"No loader found for ${moduleNameIdentifier.name}")),
          KeyValuePair(KeyValue("identifier"), StringValue(moduleNameIdentifier.name))
        ))
    }
  }
}

object ModuleResolver {
  def apply(): Function2Value = {
    Function2Value(new ModuleResolver, FunctionParameter("loader", StringType), FunctionParameter("moduleName", StringType))
  }
}

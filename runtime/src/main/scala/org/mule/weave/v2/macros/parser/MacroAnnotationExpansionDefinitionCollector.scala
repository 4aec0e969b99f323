/*
 * Gathers definitions in a mutable map keyed by type expression, then copies them into an
 * immutable registry that looks up definitions by that string. Call collect before getAll, because
 * later additions never reach a registry that was already built.
 */
package org.mule.weave.v2.macros.parser

class MacroAnnotationExpansionDefinitionCollector {

  private val definitions = scala.collection.mutable.HashMap[String, MacroAnnotationExpansionDefinition]()

  def collect(definition: MacroAnnotationExpansionDefinition): MacroAnnotationExpansionDefinitionCollector = {
    // Collecting a second definition with the same type expression replaces the first, so the last
    // one collected wins.
    definitions.put(definition.typeExpression, definition)
    this
  }

  def getAll: MacroAnnotationExpansionDefinitionRegistry = {
    new MacroAnnotationExpansionDefinitionRegistry(definitions.toMap)
  }
}

class MacroAnnotationExpansionDefinitionRegistry(registry: Map[String, MacroAnnotationExpansionDefinition]) {

  def isEmpty: Boolean = registry.isEmpty

  def getDefinition(expression: String): Option[MacroAnnotationExpansionDefinition] = {
    registry.get(expression)
  }
}

/*
 * Rewrites a module's function annotations using expansion functions defined in a second module.
 * The second module is resolved, compiled and interpreted once per call. While it compiles, an
 * annotation processor records the functions marked as expansions in a collector. Its directives
 * are then bound into a fresh frame. Each annotation on a function of the base module whose name
 * has a registered definition is passed, as a value, to that function. The returned object or
 * array of objects is converted back into annotations that replace it.
 */
package org.mule.weave.v2.macros

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.Frame
import org.mule.weave.v2.interpreted.Interpreter
import org.mule.weave.v2.interpreted.InterpreterRuntime
import org.mule.weave.v2.macros.api.MacroExpansionEngine
import org.mule.weave.v2.macros.ast.converter.AstNodeConverter
import org.mule.weave.v2.macros.parser.MacroAnnotationExpansionDefinitionCollector
import org.mule.weave.v2.macros.parser.MacroExpansionAnnotationProcessor
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.types.ObjectType
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceResolver

/**
  * Expands the annotations of a module's functions with the expansion functions of another module: a
  * function there marked `@MacroExpansion(typeExpression = "Endpoint")` is called with each `@Endpoint(...)`
  * (in its object form, see AstNodeConverter) and returns the annotation, or array of annotations, that
  * take its place.
  */
class DefaultMacroExpansionEngine(resolver: WeaveResourceResolver) extends MacroExpansionEngine {

  /**
   * Builds a new ModuleNode and does not alter baseModule. Resolution and compile failures are
   * thrown before any evaluation context is created.
   */
  override def expand(baseModule: ModuleNode, expansionModulePath: String): ModuleNode = {
    val resource = resolver.resolvePath(expansionModulePath)
      .getOrElse(throw WeaveRuntimeException(s"Unable to resolve the macro expansion module `$expansionModulePath`.", UnknownLocation))
    // Derives the module name from the path. For example `/a/b.dwl` becomes the parts `a` and `b`
    // joined by NameIdentifier.SEPARATOR.
    val name = NameIdentifier(expansionModulePath.stripPrefix("/").stripSuffix(".dwl").replace("/", NameIdentifier.SEPARATOR))
    val parsingContext = ParsingContext(name, ParsingContextFactory.createDefaultModuleParserManager(Seq(ModuleLoader(resolver))))
    val collector = new MacroAnnotationExpansionDefinitionCollector()
    // The processor must be registered before compiling, because the collector only learns of
    // `@MacroExpansion` functions while the module is processed.
    parsingContext.registerAnnotationProcessor(DefaultMacroExpansionEngine.ANNOTATION_NAME, new MacroExpansionAnnotationProcessor(collector))
    val compiled = WeaveCompiler.preCompileModule(resource, parsingContext)
    if (compiled.hasErrors()) {
      // Every compile error's message is included, joined with ", ".
      throw WeaveRuntimeException(s"Unable to compile the macro expansion module `$expansionModulePath`: ${compiled.errorMessages.map(_._2.message).mkString(", ")}", UnknownLocation)
    }
    // Read after compilation, once the collector has been filled.
    val registry = collector.getAll
    val ctx = EvaluationContext()
    try {
      // A root frame with no parent: the module's functions are bound here, then looked up by
      // name.
      val frame = new Frame(None, new InterpreterRuntime(parsingContext))
      implicit val ex: ExecutionContext = ExecutionContext(frame, ctx)
      // Binding must come before any lookup in frame.values below, or the expansion functions
      // would not be found.
      Interpreter.bindDirectives(compiled.getResult().astNode.elements, frame, ex)

      // Returns the replacement annotations: possibly several, possibly none if the function
      // returns an empty array. Annotations with no registered definition are returned unchanged.
      def expanded(annotation: AnnotationNode): Seq[AnnotationNode] = registry.getDefinition(annotation.name.name) match {
        case Some(definition) =>
          val function = Interpreter.function(frame.values(definition.functionDirectiveNode.variable.name), annotation)
          val result = Interpreter.unwrap(Interpreter.callWith(function, AstNodeConverter.fromAstNodeToValue(annotation)))
          // An array result yields one annotation per element. Any other result is treated as a
          // single object.
          val objects = if (result.valueType.baseType eq ArrayType) ArrayType.coerce(result).evaluate.toSeq else Seq(result)
          objects.map((v: Value[_]) => AstNodeConverter.fromValueToAstNode(ObjectType.coerce(v).evaluate).asInstanceOf[AnnotationNode])
        case None => Seq(annotation)
      }

      // Only function directives have their annotations expanded. flatMap lets one annotation
      // become zero or many, and the original location is copied onto the rebuilt node.
      val elements = baseModule.elements.map {
        case f: FunctionDirectiveNode => f.copy(codeAnnotations = f.codeAnnotations.flatMap(expanded))._location(f.location())
        case directive => directive
      }
      ModuleNode(baseModule.name, elements)._location(baseModule.location())
    } finally {
      // All calls and conversions back to AST happen inside the try, so they finish before the
      // context releases what it registered.
      ctx.close()
    }
  }
}

object DefaultMacroExpansionEngine {

  /**
    * The annotation that marks an expansion function; the module that uses it need not declare it.
    */
  val ANNOTATION_NAME: NameIdentifier = NameIdentifier("MacroExpansion")
}

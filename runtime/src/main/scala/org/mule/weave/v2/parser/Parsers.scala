package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.CompilationPhase
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.parser.phase.ParsingResult
import org.mule.weave.v2.parser.phase.PhaseResult
import org.mule.weave.v2.parser.phase.ScopeGraphResult
import org.mule.weave.v2.parser.phase.ScopePhase
import org.mule.weave.v2.parser.phase.TypeCheckingResult
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.WeaveType

/**
  * Runs the parser on a resource: a syntax error becomes an error message at its line and column, and the
  * result is then empty.
  */
class ParsingPhase[T <: AstNode](parse: WeaveParser => T) extends CompilationPhase[WeaveResource, ParsingResult[T]] {

  override def call(resource: WeaveResource, context: ParsingContext): PhaseResult[ParsingResult[T]] = {
    val parser = new WeaveParser(resource.content(), context.nameIdentifier)
    val result = try {
      Some(ParsingResult(resource, parse(parser)))
    } catch {
      case e: SyntaxError =>
        context.messageCollector.error(DefaultMessage(e.message, ParsingPhaseCategory, "SyntaxError"), parser.location(e.index, e.index))
        None
    }
    PhaseResult(result, context.messageCollector)
  }
}

/**
  * The phases of a kind of document: parsing, then reference resolution, then type checking.
  */
abstract class PhasesParser[T <: AstNode](parse: WeaveParser => T) {

  val parsingPhase: CompilationPhase[WeaveResource, ParsingResult[T]] = CompilationPhase.notifying("parsing", new ParsingPhase[T](parse))

  val scopePhase: CompilationPhase[WeaveResource, ScopeGraphResult[T]] = parsingPhase.chainWith(CompilationPhase.notifying("scope", new ScopePhase[T]()))

  val typeCheckPhase: CompilationPhase[WeaveResource, TypeCheckingResult[T]] = scopePhase.chainWith(CompilationPhase.notifying("typeCheck", new CompilationPhase[ScopeGraphResult[T], TypeCheckingResult[T]] {
    override def call(input: ScopeGraphResult[T], context: ParsingContext): PhaseResult[TypeCheckingResult[T]] = {
      val inputs = context.implicitInputs.collect({ case (name, Some(wtype: WeaveType)) => name -> wtype }).toMap
      PhaseResult(Some(TypeCheckingResult(input.input, input.astNode, input.scope, inputs)), context.messageCollector)
    }
  }))

  def parse[R](phase: CompilationPhase[WeaveResource, R], resource: WeaveResource, context: ParsingContext): PhaseResult[R] = phase.call(resource, context)
}

/**
  * A mapping: a header and `---` then a body, or a body alone.
  */
object MappingParser extends PhasesParser[DocumentNode](_.parseDocument())

/**
  * A module: directives only.
  */
object ModuleParser extends PhasesParser[ModuleNode](_.parseModule())

/**
  * Parses either kind: a script with directives and no `---` is a module, any other a mapping.
  *
  * @param errorTrace how many frames of a failure's trace to show, kept for the callers' contexts
  */
class DocumentParser(errorTrace: Int = 0) {

  private object AnyParser extends PhasesParser[AstNode](_.parseAny())

  def parse(resource: WeaveResource, context: ParsingContext): PhaseResult[ParsingResult[AstNode]] = AnyParser.parsingPhase.call(resource, context)

  def runAllPhases(resource: WeaveResource, context: ParsingContext): PhaseResult[TypeCheckingResult[_ <: AstNode]] = AnyParser.typeCheckPhase.call(resource, context)
}

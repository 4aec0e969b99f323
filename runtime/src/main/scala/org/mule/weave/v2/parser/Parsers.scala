package org.mule.weave.v2.parser

import org.mule.weave.v2.editor.WeaveDocumentToolingService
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

  /**
    * Parses the script; at a syntax error, the error is reported and the tree is that of the text before it, with
    * the brackets still open there closed (and a `null` in place of an expression that is missing), so that the
    * tree of what is written exists while it is being typed. The tree keeps the positions of the script.
    */
  def parseWithRecovery(resource: WeaveResource, context: ParsingContext): PhaseResult[ParsingResult[AstNode]] = {
    val result = parse(resource, context)
    val syntaxError = result.errorMessages.collectFirst({ case (location, message) if message.kind == "SyntaxError" => location.startPosition.index })
    syntaxError.filter(_ => result.isEmpty()).map(index => {
      val text = resource.content()
      val closing = WeaveDocumentToolingService.scan(text, index)._2.mkString
      val recovered = Stream("", " null").map(filler => {
        parse(WeaveResource(resource.url(), text.substring(0, index) + filler + closing), context.withMessageCollector(MessageCollector()))
      }).find(_.hasResult()).map(_.getResult().copy(input = resource))
      PhaseResult(recovered, context.messageCollector)
    }).getOrElse(result)
  }

  /**
    * The tree in its canonical form. The parser already builds it so (infix calls and `replace … with` as calls,
    * `$` arguments as lambdas, selectors null safe), so there is nothing left to rewrite.
    */
  def canonical[T <: AstNode](parsed: PhaseResult[ParsingResult[T]], context: ParsingContext): PhaseResult[ParsingResult[T]] = parsed

  /**
    * Resolves the references of a parsed tree (the scope phase); no result when there is no tree.
    */
  def scopeCheck[T <: AstNode](parsed: PhaseResult[ParsingResult[T]], context: ParsingContext): PhaseResult[ScopeGraphResult[T]] = {
    if (parsed.hasResult()) new ScopePhase[T]().call(parsed.getResult(), context) else PhaseResult(None, context.messageCollector)
  }
}

object DocumentParser {

  def apply(errorTrace: Int = 0): DocumentParser = new DocumentParser(errorTrace)
}

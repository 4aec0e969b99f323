package org.mule.weave.v2.runtime

import org.mule.weave.v2.interpreted.node.AstValueNode
import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.Frame
import org.mule.weave.v2.interpreted.Interpreter
import org.mule.weave.v2.interpreted.InterpreterRuntime
import org.mule.weave.v2.interpreted.RuntimeModuleNodeCompiler
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.OutputDirective
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.parser.phase.PhaseResult
import org.mule.weave.v2.parser.phase.ScopeGraphResult
import org.mule.weave.v2.sdk.WeaveResource

/**
  * A compiled script: its tree and what runs it.
  */
case class CompilationResult[T <: AstNode](input: WeaveResource, astNode: T, executable: ExecutableWeave[T])

/**
  * Runs a compiled mapping. The modules it imports are found through the parsing context it was compiled with.
  */
class ExecutableWeave[T <: AstNode](val astDocument: T, parsingContext: ParsingContext, moduleCompiler: Option[RuntimeModuleNodeCompiler] = None) {

  private var closeAfter: Boolean = true

  /**
    * When false the caller closes the context once it has consumed the result (a lazy result still being written).
    */
  def closeAfterExecution(close: Boolean): Unit = closeAfter = close

  /**
    * The output directive of the script, if it has one.
    */
  def declaredOutput(): Option[OutputDirective] = astDocument match {
    case d: DocumentNode => d.header.directives.collectFirst({ case o: OutputDirective => o })
    case _ => None
  }

  /**
    * Runs the mapping on the inputs that the readers read and on the values given, and writes its result in
    * the format of its `output` directive (else defaultOutputMimeType) into target (a File, an OutputStream,
    * or memory when None).
    */
  def execute(readers: Map[String, Reader], values: Map[String, Value[_]] = Map(), target: Option[Any] = None, defaultOutputMimeType: String = "application/dw", ctx: EvaluationContext): DataWeaveResult = {
    implicit val c: EvaluationContext = ctx
    try {
      val inputs = values ++ readers.map(r => r._1 -> r._2.read(r._1))
      ExecutableWeaveHelper.write(this, evaluate(inputs), target, defaultOutputMimeType)
    } finally {
      if (closeAfter) {
        readers.values.foreach(_.close())
        ctx.close()
      }
    }
  }

  /**
    * Runs the mapping on the given inputs (by name) and gives its value, fully evaluated.
    */
  def evaluate(inputs: Map[String, Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val root = new Frame(None, new InterpreterRuntime(parsingContext, moduleCompiler))
    root.values ++= inputs
    val ex = ExecutionContext(root, ctx)
    Interpreter.unwrap(AstValueNode(astDocument).execute(ex).materialize(ex))(ex)
  }
}

/**
  * Compiles scripts: parsing and reference resolution, then an executable over the tree.
  */
object WeaveCompiler {

  def compile(resource: WeaveResource, parsingContext: ParsingContext): PhaseResult[CompilationResult[DocumentNode]] = {
    val result = MappingParser.parse(MappingParser.typeCheckPhase, resource, parsingContext)
    val compiled = if (result.hasResult() && !result.hasErrors()) {
      val node = result.getResult().astNode
      Some(CompilationResult(resource, node, new ExecutableWeave(node, parsingContext)))
    } else None
    PhaseResult(compiled, result.messages)
  }

  /**
    * Parses and resolves the references of a mapping, with no type check, and builds an executable whose
    * imported modules the compiler gives.
    */
  def compileWithNoCheck(resource: WeaveResource, parsingContext: ParsingContext, compiler: RuntimeModuleNodeCompiler): PhaseResult[CompilationResult[DocumentNode]] = {
    val result = preCompile(resource, parsingContext)
    val compiled = if (result.hasResult() && !result.hasErrors()) {
      val node = result.getResult().astNode
      Some(CompilationResult(resource, node, new ExecutableWeave(node, parsingContext, Some(compiler))))
    } else None
    PhaseResult(compiled, result.messages)
  }

  /**
    * Parses and resolves the references of a mapping, without building an executable.
    */
  def preCompile(resource: WeaveResource, parsingContext: ParsingContext): PhaseResult[ScopeGraphResult[DocumentNode]] = {
    MappingParser.parse(MappingParser.scopePhase, resource, parsingContext)
  }

  def preCompileModule(resource: WeaveResource, parsingContext: ParsingContext): PhaseResult[ScopeGraphResult[ModuleNode]] = {
    ModuleParser.parse(ModuleParser.scopePhase, resource, parsingContext)
  }
}

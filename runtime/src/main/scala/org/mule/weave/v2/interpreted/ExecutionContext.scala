package org.mule.weave.v2.interpreted

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value

import scala.collection.mutable

/**
  * The names bound at a point of a running script: a function's parameters, a `do` block's or a header's
  * directives. Lookups go up to the parent frames, then to `dw::Core`. Types and namespace prefixes
  * have their own maps; `modules` maps the alias of an `import a::b` to the module's full name.
  */
class Frame(val parent: Option[Frame], val runtime: InterpreterRuntime) {

  val values: mutable.HashMap[String, Value[_]] = mutable.HashMap()
  val types: mutable.HashMap[String, Type] = mutable.HashMap()
  val namespaces: mutable.HashMap[String, Value[_]] = mutable.HashMap()
  val modules: mutable.HashMap[String, String] = mutable.HashMap()

  def child(): Frame = new Frame(Some(this), runtime)

  private def find[T](of: Frame => mutable.HashMap[String, T], name: String): Option[T] = {
    of(this).get(name).orElse(parent.flatMap(_.find(of, name)))
  }

  def value(name: String): Option[Value[_]] = find(_.values, name)

  def wtype(name: String): Option[Type] = find(_.types, name)

  def namespace(prefix: String): Option[Value[_]] = find(_.namespaces, prefix)

  def module(alias: String): Option[String] = find(_.modules, alias)
}

/**
  * The context a script runs in: the EvaluationContext of the caller (its services and closeables) and
  * the frame of the node being run, which calls and `do` blocks switch with runInFrame.
  */
class ExecutionContext(var frame: Frame, val evaluationContext: EvaluationContext) extends EvaluationContext {

  override def serviceManager: ServiceManager = evaluationContext.serviceManager

  override def closeAfterExecution: Boolean = evaluationContext.closeAfterExecution

  override def registerCloseable(closeable: AutoCloseable): Unit = evaluationContext.registerCloseable(closeable)

  override def close(): Unit = evaluationContext.close()

  def runtime: InterpreterRuntime = frame.runtime

  def runInFrame[T](newFrame: Frame, f: () => T): T = {
    val previous = frame
    frame = newFrame
    try {
      f()
    } finally {
      frame = previous
    }
  }
}

object ExecutionContext {

  /**
    * Reuses the context when it already is an ExecutionContext, so frames switch in place.
    */
  def apply(frame: Frame, ctx: EvaluationContext): ExecutionContext = ctx match {
    case ex: ExecutionContext => new ExecutionContext(frame, ex.evaluationContext)
    case _ => new ExecutionContext(frame, ctx)
  }
}

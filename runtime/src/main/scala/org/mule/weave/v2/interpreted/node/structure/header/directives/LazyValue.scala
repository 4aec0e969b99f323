/*
 * Defers evaluating a value node until the value is first read, runs it in the frame captured at
 * construction, and caches the result for every later read.
 */
package org.mule.weave.v2.interpreted.node.structure.header.directives

import org.mule.weave.v2.interpreted.{ExecutionContext, Frame}
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.parser.location.WeaveLocation

class LazyValue(frame: Frame, val literal: ValueNode[_], val materialize: Boolean) extends DelegateValue {

  var theValue: Value[_] = _

  // Evaluates the literal on first access and caches the result
  override def value(implicit ctx: EvaluationContext): Value[Any] = {
    if (theValue == null) {
      theValue = ctx match {
        case execContext: ExecutionContext =>
          doInitialize(execContext)
        case _ =>
          // Any other evaluation context is wrapped with the saved frame, because the node can
          // only execute within an ExecutionContext.
          doInitialize(ExecutionContext(frame, ctx))
      }
    }
    theValue
  }

  private def doInitialize(implicit ex: ExecutionContext): Value[_] = {
    ex.runInFrame(frame, () => {
      // With materialize set, the result is fully evaluated before it is cached.
      if (materialize) {
        literal.execute.materialize
      } else {
        literal.execute
      }
    })
  }

  override def location(): WeaveLocation = literal.location
}

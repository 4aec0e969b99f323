/*
 * Runs a callback under a privilege check: the "requires" string from the first argument's object
 * names a WeaveRuntimePrivilege, and the security manager runs the callback with that privilege,
 * the third argument's elements and the call location.
 */
package org.mule.weave.v2.model.service

import org.mule.weave.v2.core.functions.BaseInterceptorFunctionValue
import org.mule.weave.v2.core.util.ObjectValueUtils
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.Value

object SecurityManagerCheckFunctionValue extends BaseInterceptorFunctionValue {
  override protected def doExecute(firstValue: First.V,
                                   secondValue: Second.V,
                                   thirdValue: Third.V,
                                   callbackFunction: Forth.V)
                                  (implicit ctx: EvaluationContext):
  Value[_] = {
    val annotationParams = firstValue.evaluate
    // Option.get throws NoSuchElementException when the annotation parameters have no "requires"
    // string.
    val privilege = WeaveRuntimePrivilege(ObjectValueUtils.selectString(annotationParams, "requires").get)
    val args: ArraySeq = thirdValue.evaluate
    ctx.serviceManager.securityManager.executeWith(privilege, args.toArray, location(),
      () => {
        // The callback gets the third argument as passed, not the evaluated ArraySeq.
        callbackFunction.call(thirdValue)
      })
  }
}

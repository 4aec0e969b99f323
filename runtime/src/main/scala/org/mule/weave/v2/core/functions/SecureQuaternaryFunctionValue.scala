package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.service.SecurityPrivilegeViolation
import org.mule.weave.v2.model.service.WeaveRuntimePrivilege
import org.mule.weave.v2.model.values.Value

trait SecureQuaternaryFunctionValue extends QuaternaryFunctionValue {

  val requiredPrivilege: WeaveRuntimePrivilege

  /**
   * Final, so subclasses cannot bypass the privilege check. They implement onSecureExecution
   * instead.
   */
  final protected def doExecute(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V, forthValue: Forth.V)(implicit ctx: EvaluationContext): Value[_] = {
    // Checked on each call before the body runs. Denial throws with this function's location.
    if (!ctx.serviceManager.securityManager.supports(requiredPrivilege, Array())) {
      throw new SecurityPrivilegeViolation(requiredPrivilege, location())
    }
    onSecureExecution(firstValue, secondValue, thirdValue, forthValue)
  }

  /**
    * It is called once the runtime has checked that the current runtime support the required privilege.
    *
    * @return result of computing the function
    */
  protected def onSecureExecution(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V, forthValue: Forth.V)(implicit ctx: EvaluationContext): Value[_]

}

package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.service.SecurityPrivilegeViolation
import org.mule.weave.v2.model.service.WeaveRuntimePrivilege
import org.mule.weave.v2.model.values.Value

trait SecureTernaryFunctionValue extends TernaryFunctionValue {

  val requiredPrivilege: WeaveRuntimePrivilege

  /**
   * Final to keep the privilege check in front of every execution routed through doExecute.
   */
  override final protected def doExecute(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V)(implicit ctx: EvaluationContext): Value[_] = {
    // Runs on each call. A runtime without the privilege throws with this function's location.
    if (!ctx.serviceManager.securityManager.supports(requiredPrivilege, Array())) {
      throw new SecurityPrivilegeViolation(requiredPrivilege, location())
    }
    onSecureExecution(firstValue, secondValue, thirdValue)
  }

  /**
    * It is called once the runtime has checked that the current runtime support the required privilege.
    *
    * @return result of computing the function
    */
  protected def onSecureExecution(firstValue: First.V, secondValue: Second.V, thirdValue: Third.V)(implicit ctx: EvaluationContext): Value[_]

}

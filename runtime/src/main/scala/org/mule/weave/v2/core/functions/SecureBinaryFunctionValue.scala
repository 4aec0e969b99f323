package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.service.SecurityPrivilegeViolation
import org.mule.weave.v2.model.service.WeaveRuntimePrivilege
import org.mule.weave.v2.model.values.Value

trait SecureBinaryFunctionValue extends BinaryFunctionValue {

  val requiredPrivilege: WeaveRuntimePrivilege

  /**
   * Final so that no subclass can skip the privilege check. The function body goes in
   * onSecureExecution instead.
   */
  override protected final def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    // The check runs on every call, before any argument is used. A runtime lacking the privilege
    // gets an exception carrying this function's location.
    if (!ctx.serviceManager.securityManager.supports(requiredPrivilege, Array())) {
      throw new SecurityPrivilegeViolation(requiredPrivilege, location())
    }
    onSecureExecution(leftValue, rightValue)
  }

  /**
    * It is called once the runtime has checked that the current runtime support the required privilege.
    *
    * @param leftValue  left value
    * @param rightValue right value
    * @return result of computing the function
    */
  protected def onSecureExecution(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]

}

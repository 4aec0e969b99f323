package org.mule.weave.v2.model.service

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

/**
 * A script set a reader or writer option that loosens the sandbox without the root privilege.
 */
class SecurityPropertyPrivilegeViolation(val propertyName: String, val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = s"Setting the property `$propertyName` requires the `${WeaveRuntimePrivilege.ROOT_ACCESS.name}` privilege, which was not granted for this execution."
}

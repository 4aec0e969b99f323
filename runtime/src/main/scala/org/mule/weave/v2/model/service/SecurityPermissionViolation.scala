/*
 * Execution error naming every required permission that was not granted, comma-separated, with the
 * location defaulting to unknown.
 */
package org.mule.weave.v2.model.service

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

class SecurityPermissionViolation(permission : Array[WeaveRuntimePermission], override val location : Location = UnknownLocation) extends Exception with ExecutionException {
  override def message: String = s"The given required permissions: `${permission.map(_.name).mkString(",")}` are not being granted for this execution."
}

package org.mule.weave.v2.model.service

import org.mule.weave.v2.parser.location.Location

/**
 * Decides which runtime permissions are granted
 */
trait SecurityManagerService {

  /**
   * @param permission the permission to check
   * @return true if the permission is granted
   */
  def supports(privilege: WeaveRuntimePrivilege, args: Array[_]): Boolean

  def supports(privilege: WeaveRuntimePrivilege): Boolean = supports(privilege, Array())

  /**
   * Runs the callback only when every given permission is granted,
   * otherwise fails with the denied ones at the given location.
   *
   * @param permission the permissions required
   * @param location   where the permissions are requested
   * @param callback   the code to run
   * @tparam T the result type of the callback
   * @return the result of the callback
   */
  def executeWith[T](privilege: WeaveRuntimePrivilege, args: Array[_], location: => Location, callback: () => T): T = {
    // An empty permission array passes this check, so the callback runs. The location is by-name
    // and is only evaluated when a permission is denied.
    if (supports(privilege, args)) {
      callback()
    } else {
      // supports is queried again here, so it must answer the same way both times or the reported
      // list will not match the check.
      throw new SecurityPrivilegeViolation(privilege, location)
    }
  }

}

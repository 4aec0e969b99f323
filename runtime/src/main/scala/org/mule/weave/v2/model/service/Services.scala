/*
 * Default implementations of the runtime's host-replaceable services. Logging goes to the standard
 * streams, and a security check either grants everything or walks a privilege's parent chain. The
 * default charset is UTF-8 and the language level is a default DataWeaveVersion.
 */
package org.mule.weave.v2.model.service

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.utils.DataWeaveVersion

/**
 * Where the `log` function and the runtime's warnings go.
 */
trait LoggingService {
  def isInfoEnabled(): Boolean

  def logInfo(msg: String): Unit

  def logError(msg: String): Unit

  def logWarn(msg: String): Unit
}

/**
 * Info is always enabled and goes to standard output. Errors and warnings go to standard error.
 */
object DefaultLoggingService extends LoggingService {
  override def isInfoEnabled(): Boolean = true

  override def logInfo(msg: String): Unit = println(msg)

  override def logError(msg: String): Unit = System.err.println(msg)

  override def logWarn(msg: String): Unit = System.err.println(msg)
}

/**
 * Grants every privilege, whatever the arguments.
 */
object DefaultSecurityManagerService extends SecurityManagerService {
  override def supports(privilege: WeaveRuntimePrivilege, args: Array[_]): Boolean = true
}

class PrivilegesSecurityManagerService(granted: Seq[WeaveRuntimePrivilege]) extends SecurityManagerService {
  override def supports(privilege: WeaveRuntimePrivilege, args: Array[_]): Boolean = {
    // A privilege passes if root access is granted, if it is granted itself, or if any ancestor
    // is, checked recursively through parent. For example, granting P admits a Q whose parent is
    // P. An empty grant list admits nothing.
    granted.contains(WeaveRuntimePrivilege.ROOT_ACCESS) || granted.contains(privilege) || privilege.parent.exists(p => supports(p, args))
  }
}

/**
 * Location defaults to unknown when the failing call site is not given.
 */
class SecurityPrivilegeViolation(val privilege: WeaveRuntimePrivilege, val location: Location = UnknownLocation) extends RuntimeException with ExecutionException {
  override def message: String = s"The given required privilege: `${privilege.name}` was not being granted for this execution."
}

trait CharsetProviderService {
  def defaultCharset(): Charset
}

object DefaultCharsetProviderService extends CharsetProviderService {
  override def defaultCharset(): Charset = StandardCharsets.UTF_8
}

/**
 * The language version the script runs under; behaviours that changed between versions ask it.
 */
trait LanguageLevelService {
  def get(): DataWeaveVersion
}

object DefaultLanguageLevelService extends LanguageLevelService {
  override def get(): DataWeaveVersion = DataWeaveVersion()
}

/**
 * Tells the host about things worth a user's attention that are no errors (a changed behaviour).
 */
trait NotificationService {
  def notify(message: String): Unit
}

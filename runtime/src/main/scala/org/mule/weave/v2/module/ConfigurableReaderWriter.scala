/*
 * Sets a named option on a reader or writer's settings. The option is checked for privilege, then
 * converted and stored.
 */
package org.mule.weave.v2.module

import org.mule.weave.v2.core.exception.InvalidOptionException
import org.mule.weave.v2.model.service.{SecurityPropertyPrivilegeViolation, WeaveRuntimePrivilege}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.parser.location.Location

trait ConfigurableReaderWriter {

  val settings: Settings

  def setOption(location: Location, optionName: String, value: Any)(implicit ctx: EvaluationContext): Unit = {
    val maybeOption = settings.settingsOptions().getOption(optionName)
    maybeOption match {
      // A security-kind option needs ROOT_ACCESS from the security manager. Otherwise a
      // SecurityPropertyPrivilegeViolation is thrown before any value is converted or stored.
      case Some(option) => {
        if (option.isSecurityKind()) {
          if (!ctx.serviceManager.securityManager.supports(WeaveRuntimePrivilege.ROOT_ACCESS)) {
            throw new SecurityPropertyPrivilegeViolation(optionName, location)
          }
        }
      }
      case None =>
    }

    // The option converts the raw value into its setting form. An unknown name raises
    // InvalidOptionException listing the valid option names.
    maybeOption.map(_.toSettingValue(value, location)) match {
      case Some(value) => {
        settings.set(optionName, value)
      }
      case None => throw new InvalidOptionException(location, optionName, Some(settings.settingsOptions().optionNames()))
    }
  }

}

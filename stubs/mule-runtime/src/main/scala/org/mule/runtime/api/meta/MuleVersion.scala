// Stand-in for the integration runtime's version type (org.mule.runtime.api.meta.MuleVersion).
package org.mule.runtime.api.meta

class MuleVersion(version: String) {
  override def toString: String = version
}

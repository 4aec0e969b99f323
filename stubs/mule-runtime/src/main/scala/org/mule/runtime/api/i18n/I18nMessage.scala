// Stand-in for the integration runtime's i18n API (org.mule.runtime.api.i18n): messages of its exceptions.
package org.mule.runtime.api.i18n

class I18nMessage(message: String) {
  def getMessage(): String = message

  override def toString: String = message
}

object I18nMessageFactory {
  def createStaticMessage(message: String): I18nMessage = new I18nMessage(message)
}

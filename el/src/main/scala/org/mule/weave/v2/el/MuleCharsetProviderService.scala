/*
 * Supplies the charset given at construction as DataWeave's default charset.
 */
package org.mule.weave.v2.el

import org.mule.weave.v2.model.service.CharsetProviderService

import java.nio.charset.Charset

class MuleCharsetProviderService(charset: Charset) extends CharsetProviderService {
  override def defaultCharset(): Charset = charset
}

package org.mule.weave.v2

/**
 * The older callers name the mime type in this package; it is the same class as the front end's.
 */
package object module {
  type MimeType = org.mule.weave.v2.parser.module.MimeType
  val MimeType: org.mule.weave.v2.parser.module.MimeType.type = org.mule.weave.v2.parser.module.MimeType
}

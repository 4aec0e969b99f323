/*
 * Identifies a namespace by prefix and URI; both equality and hashing use exactly these two
 * fields.
 */
package org.mule.weave.v2.model.structure

case class Namespace(prefix: String, uri: String) {

  override def equals(obj: Any): Boolean = {
    obj match {
      case namespace: Namespace => prefix.equals(namespace.prefix) && uri.equals(namespace.uri)
      case _                    => false
    }
  }

  override def hashCode(): Int = {
    // Seeded at -1 and folded with 37, so equal pairs hash equally.
    var result = -1
    result = 37 * result + prefix.hashCode
    result = 37 * result + uri.hashCode
    result
  }
}

/*
 * The root of a name path: empty, never selectable, always reports itself as root, printed
 * according to its type.
 */
package org.mule.weave.v2.mapping

import org.mule.weave.v2.mapping.QNameType.QNameType

class RootQName(_type: QNameType) extends QName(_type,"", None, None) {

  override def toString: String = {
    if(_type == QNameType.Array){
      "/[]"
    } else if(_type == QNameType.Repeated){
      "/*"
    } else {
      "/"
    }
  }

  override def isRoot(): Boolean = true

  override def isSelectable: Boolean = false
}

package org.mule.weave.v2.el.utils

import org.mule.runtime.api.metadata.MediaType

object MediaTypeHelper {
  /**
    * `type/subtype`, without charset or other parameters.
    */
  def toRfcStringWithoutParams(mediaType: MediaType): String = s"${mediaType.getPrimaryType}/${mediaType.getSubType}"
}

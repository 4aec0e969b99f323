/*
 * A linked chain of names, each optionally nesting a child path.
 */
package org.mule.weave.v2.module.core.common

case class StreamingPath(name: String, child: Option[StreamingPath])

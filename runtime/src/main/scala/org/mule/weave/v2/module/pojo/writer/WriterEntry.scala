package org.mule.weave.v2.module.pojo.writer

import org.mule.weave.v2.parser.location.LocationCapable

/**
 * A place the Java writer puts a written value in (a map's entry, an element as it is), and what it holds.
 */
trait WriterEntry {
  def location: LocationCapable

  def write(value: Any): Unit

  def value(): Any

  def entryType(): Class[_] = value().getClass
}

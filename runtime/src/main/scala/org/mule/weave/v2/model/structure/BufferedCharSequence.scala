package org.mule.weave.v2.model.structure

/**
 * A long text held in chunks (a buffer or a file) rather than one string; consumers that can take
 * it piece by piece (a writer) walk the chunks instead of building the whole string.
 */
trait BufferedCharSequence extends CharSequence {

  def iterator(): Iterator[String]

  def foreach(f: String => Unit): Unit = iterator().foreach(f)
}

/*
 * Keeps distinct elements in insertion order and gives each one a stable index, using the buffer
 * for lookup by index and the hash map for lookup by element.
 */
package org.mule.weave.v2.module.reader

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class GrowableArraySet[T] extends mutable.Iterable[T]{
  private val elems = new ArrayBuffer[T]()
  private val elemToIndexMap: mutable.HashMap[T, Int] = new mutable.HashMap[T, Int]()

  /**
   * A duplicate returns its existing index and is not added again; a new element gets the next
   * index, so the third distinct one gets 2.
   */
  def add(elem:T):Int = {
    elemToIndexMap.get(elem) match {
      case Some(index) => index
      case None =>
        elems+=elem
        val newElemIndex = elems.size-1
        elemToIndexMap.put(elem, newElemIndex)
        newElemIndex
    }
  }

  def apply(index:Int) = this.elems(index)
  def contains(elem:T) = this.elemToIndexMap.contains(elem)

  /**
    * The iterator for the elements in insertion order
    */
  override def iterator: Iterator[T] = elems.iterator
}

package org.mule.weave.v2.model.structure

/**
  * A class that represents a range of index within the original source
  */
case class CharsIndexRange(from: Int, to: Int) {
  def contains(index: Int): Boolean = {
    // Both bounds are inclusive: CharsIndexRange(2, 5) contains 2 and 5.
    index >= from && index <= to
  }
}

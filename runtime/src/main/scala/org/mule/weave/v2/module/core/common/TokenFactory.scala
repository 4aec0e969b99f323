package org.mule.weave.v2.module.core.common

object TokenFactory {

  /**
   * Builds a token out of its two longs.
   */
  def create(firstLong: Long, secondLong: Long): Array[Long] = {
    // A token is always exactly two longs, kept in the order given.
    val longs = new Array[Long](2)
    longs(0) = firstLong
    longs(1) = secondLong
    longs
  }
}

/*
 * Declares accessors that read fields out of a token held as a Long array, such as offset, type,
 * depth, name hash and lengths. It also keeps a shared message for index overflow errors.
 */
package org.mule.weave.v2.module.core.common

object TokenHelper {
  val OFFSET_LEN = 52 //Max size 4Pb
  val INVALID_TOKEN_ERROR_MSG = "An invalid value was found using an indexed reader. Most likely due to an overflow because the input size " +
    "exceeded the supported limits. Please try using streaming for this if possible"

}

trait TokenHelper {

  def getOffset(longs: Array[Long]): Long

  def getTokenType(longs: Array[Long]): Int

  def getDepth(longs: Array[Long]): Int

  def getNameHash(longs: Array[Long]): Int

  def getKeyLength(longs: Array[Long]): Long

  def getValueLength(longs: Array[Long]): Long

  def shouldAddToLocationCache(longs: Array[Long]): Boolean
}

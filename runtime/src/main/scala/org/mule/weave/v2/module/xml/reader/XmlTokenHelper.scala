/*
 * Packs an XML reader token into two longs and reads it back. The first long holds source offset
 * and nesting depth; the second holds token type plus either a plain length or a name hash,
 * namespace index and qualified-name length. The two token builders shift fields into place, the
 * getters mask and unsigned-shift them out, and the TokenHelper overrides expose the same fields
 * to shared reader code.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.module.common.TokenHelper

object XmlTokenHelper extends TokenHelper {
  val OFFSET_LEN: Int = 52
  val DEPTH_LEN: Int = 12
  val TOKEN_TYPE_LEN: Int = 4
  val HASH_LEN: Int = 16
  val NS_INDEX_LEN: Int = 12
  val QNAME_LEN: Int = 32
  val LENGTH_LEN: Int = 60

  /**
   * Long 0 holds offset in bits 12-63 and depth in bits 0-11. Long 1 holds type in bits 60-63, and
   * its bits 0-59 are read either whole as a length or split into hash 44-59, namespace 32-43 and
   * name length 0-31.
   */
  val OFFSET_RIGHT_BITS: Int = DEPTH_LEN
  val DEPTH_RIGHT_BITS: Int = 0
  val TOKEN_TYPE_RIGHT_BITS: Int = LENGTH_LEN
  val HASH_RIGHT_BITS: Int = QNAME_LEN + NS_INDEX_LEN
  val NS_INDEX_RIGHT_BITS: Int = QNAME_LEN

  val MASK_OFFSET: Long = lengthToMask(OFFSET_LEN) << OFFSET_RIGHT_BITS
  val MASK_DEPTH: Long = lengthToMask(DEPTH_LEN) << DEPTH_RIGHT_BITS
  val MASK_TOKEN_TYPE: Long = lengthToMask(TOKEN_TYPE_LEN) << TOKEN_TYPE_RIGHT_BITS
  val MASK_HASH: Long = lengthToMask(HASH_LEN) << HASH_RIGHT_BITS
  val MASK_NS_INDEX: Long = lengthToMask(NS_INDEX_LEN) << NS_INDEX_RIGHT_BITS
  val MASK_QNAME_LEN: Long = lengthToMask(QNAME_LEN)
  val MASK_FULL_LEN: Long = lengthToMask(LENGTH_LEN)

  /**
   * The all-ones 12-bit value, 4095, means "no namespace", and getNsIndex turns it into None.
   */
  val NO_NAMESPACE: Int = lengthToMask(NS_INDEX_LEN).toInt
  val NO_OFFSET_HASH_MASK: Int = lengthToMask(HASH_LEN).toInt

  /**
   * Writes len ones and parses them as binary, e.g. 4 gives 15 and 12 gives 4095.
   */
  def lengthToMask(len: Int): Long = {
    val builder = new StringBuilder
    for (i <- 0 until len) {
      builder.append("1")
    }
    val maskString = builder.toString
    LongUtils.parseUnsignedLong(maskString, 2)
  }

  /**
   * Keeps only the low 16 bits of String.hashCode to fit HASH_LEN, so different names can share a
   * hash.
   */
  def hash(str: String): Int = {
    str.hashCode & NO_OFFSET_HASH_MASK
  }

  /**
   * Depth is ORed in unmasked and must stay below 4096 or it overwrites offset bits; e.g. offset
   * 5, depth 3 gives 20483, read back as 5 and 3.
   */
  def firstLongToken(offset: Long, depth: Int): Long = {
    // offset in the upper 52 bits, depth in the lower 12 bits
    val shiftedOffset = offset << OFFSET_RIGHT_BITS
    shiftedOffset | depth
  }

  /**
   * The type id must fit 4 bits (0-15) and length 60 bits, or the fields overlap.
   */
  def secondLongToken(tokenType: XmlTokenType.XmlTokenType, length: Long): Long = {
    val tokenTypeLong: Long = tokenType.id.toLong << TOKEN_TYPE_RIGHT_BITS
    tokenTypeLong | length
  }

  def hasNamespace(tokenTypeId: Int): Boolean = {
    typesWithNs.contains(tokenTypeId)
  }

  def getTokenType(longs: Array[Long]): Int = {
    val token: Long = longs(1)
    ((token & MASK_TOKEN_TYPE) >>> TOKEN_TYPE_RIGHT_BITS).toInt
  }

  def get16BitHashCode(longs: Array[Long]): Int = {
    ((longs(1) & MASK_HASH) >>> HASH_RIGHT_BITS).toInt
  }

  def getOffset(longs: Array[Long]): Long = {
    val token: Long = longs(0)
    (token & MASK_OFFSET) >>> OFFSET_RIGHT_BITS
  }

  def getLength(longs: Array[Long]): Long = {
    longs(1) & MASK_FULL_LEN
  }

  def getDepth(longs: Array[Long]): Int = {
    ((longs(0) & MASK_DEPTH) >>> DEPTH_RIGHT_BITS).toInt
  }

  override def getNameHash(longs: Array[Long]): Int = get16BitHashCode(longs)

  override def getKeyLength(longs: Array[Long]): Long = getQnameLength(longs)

  override def getValueLength(longs: Array[Long]): Long = getLength(longs)

  def getNsIndex(longs: Array[Long]): Option[Int] = {
    val nsIndex = ((longs(1) & MASK_NS_INDEX) >>> NS_INDEX_RIGHT_BITS).toInt
    if (nsIndex < NO_NAMESPACE) {
      Some(nsIndex)
    } else {
      None
    }
  }

  def getQnameLength(longs: Array[Long]): Long = longs(1) & MASK_QNAME_LEN

  def isStartElement(longs: Array[Long]): Boolean = XmlTokenHelper.getTokenType(longs) == XmlTokenType.StartElement.id

  def isStartElementWithNull(longs: Array[Long]): Boolean = XmlTokenHelper.getTokenType(longs) == XmlTokenType.StartElementWithNull.id

  def isAttributeName(longs: Array[Long]): Boolean = XmlTokenHelper.getTokenType(longs) == XmlTokenType.AttributeName.id

  def isAttrNameRefType(longs: Array[Long]): Boolean = XmlTokenHelper.getTokenType(longs) == XmlTokenType.AttributeNameTypeRef.id

  def isCdata(longs: Array[Long]): Boolean = XmlTokenHelper.getTokenType(longs) == XmlTokenType.Cdata.id

  val typesWithNs = Seq(XmlTokenType.AttributeName.id, XmlTokenType.StartElement.id, XmlTokenType.StartElementWithNull.id)

  /**
   * Only start-element tokens, with or without null, go into the location cache.
   */
  override def shouldAddToLocationCache(token: Array[Long]): Boolean = XmlTokenHelper.isStartElement(token) || XmlTokenHelper.isStartElementWithNull(token)
}

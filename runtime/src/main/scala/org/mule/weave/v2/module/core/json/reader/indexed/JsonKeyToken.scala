package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.module.core.common.{TokenFactory, TokenHelper}
import org.mule.weave.v2.module.core.json.reader.indexed.JsonTokenHelper.{DEPTH_RIGHT_BITS, HASH_RIGHT_BITS, MAX_DEPTH, MAX_HASH, MAX_KEY_LEN, MAX_TOKEN_TYPE, TOKEN_TYPE_RIGHT_BITS}
import org.mule.weave.v2.module.core.xml.reader.indexed.XmlTokenHelper

object JsonKeyToken {

  /**
   * Generate a token that represents a Json Key
   *
   * @param offset    The offset from which the json key value starts
   * @param tokenType The type of the token
   * @param depth     The depth of the token
   * @param length    the length of the key (offset + length === end of the value)
   * @param nameHash  The hash value of the key name
   * @return a Array[Long] with 2 longs that represents the token
   */
  def apply(offset: Long,
            tokenType: JsonTokenType.JsonTokenType,
            depth: Int,
            length: Long,
            nameHash: Int): Array[Long] = {
    // These checks keep each field inside its mask below, so masking drops no bits; if assertions
    // are disabled at compile time, out-of-range values are truncated silently.
    assert(offset >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Offset `$offset` is negative")
    assert(length >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Length `$length` is negative")
    assert(depth >= 0, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Depth `$depth` is negative")
    assert(offset < XmlTokenHelper.MAX_OFFSET, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Offset `$offset` is bigger than allowed: ${XmlTokenHelper.MAX_OFFSET}")
    assert(length < MAX_KEY_LEN, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Length `$length` is bigger than allowed: ${MAX_KEY_LEN}")
    assert(depth < MAX_DEPTH, s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}. Json Token Depth `$depth` is bigger than allowed: ${MAX_DEPTH}")

    // Write token type
    var tokenTypeLong: Long = tokenType & MAX_TOKEN_TYPE
    tokenTypeLong = tokenTypeLong << TOKEN_TYPE_RIGHT_BITS

    // Write depth
    var depthLong: Long = depth & MAX_DEPTH
    depthLong = depthLong << DEPTH_RIGHT_BITS

    // Write name hash
    var hashLong: Long = nameHash & MAX_HASH
    hashLong = hashLong << HASH_RIGHT_BITS
    // Write key len
    val lengthLong: Long = length & MAX_KEY_LEN

    // The fields are combined with OR, so the shift constants must give each one its own bit range
    // or they overwrite each other.
    val secondLong = tokenTypeLong | depthLong | hashLong | lengthLong
    // The first long holds only the offset; type, depth, hash and length all go in the second.
    TokenFactory.create(offset, secondLong)
  }

}

/*
 * Turns one entry of a token array into a DataWeave value, picking the value class from the
 * token's type bits. Scalar tokens are wrapped together with the source reader. Arrays and objects
 * also get a pair of location cache indices, found from the start token's depth and either a given
 * location cache index or a lookup. createRoot starts this at token 0.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.xml.reader.indexed.{LocationCaches, TokenArray}
import org.mule.weave.v2.module.reader.SourceReader

/**
 * Base trait for lazy values
 */
trait JsonValue

object JsonValue {

  /**
   * The match has no default case, so a token type not listed below fails with a MatchError.
   * lcIndexMaybe is only used for arrays and objects.
   */
  implicit def apply(index: Long,
                                tokens: TokenArray,
                                locationCaches: LocationCaches,
                                input: SourceReader,
                                lcIndexMaybe: Option[Long] = None,
                                inputName:String): Value[_] = {
    val token = tokens(index)
    val tokenType = JsonTokenHelper.getTokenType(token)
    tokenType match {
      case JsonTokenType.ObjectStart =>

        createJsonObject(index, lcIndexMaybe, tokens, locationCaches, input, inputName, token)

      case JsonTokenType.String =>

        new JsonString(token, input)

      case JsonTokenType.ArrayStart =>

        createJsonArray(index, lcIndexMaybe, tokens, locationCaches, input, inputName, token)

      case JsonTokenType.Number =>
        new JsonNumber(token, input)

      case JsonTokenType.True =>

        new JsonBoolean(true)

      case JsonTokenType.False =>

        new JsonBoolean(false)

      case JsonTokenType.Null =>
        new JsonNull(token)
    }
  }

  def createRoot(tokens: TokenArray,
                 locationCaches: LocationCaches,
                 input: SourceReader,inputName:String): Value[_] = {
    // Passing Some(0L) skips the lookup in getFirstAndLastLcIndex, which would otherwise use token
    // index 0 - 1 = -1.
    apply(0, tokens, locationCaches, input, Some(0L), inputName)
  }

  def createJsonArray(index: Long,
                      lcIndexMaybe: Option[Long],
                      tokens: TokenArray,
                      locationCaches: LocationCaches,
                      input: SourceReader,
                      inputName:String,
                      startToken: Array[Long]): Value[_] = {
    val (firstLcIndex, lastLcIndex) = getFirstAndLastLcIndex(index, lcIndexMaybe, tokens, locationCaches)
    new JsonArray(index, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
  }

  def createJsonObject(index: Long,
                       lcIndexMaybe: Option[Long],
                       tokens: TokenArray,
                       locationCaches: LocationCaches,
                       input: SourceReader,
                       inputName:String,
                       startToken: Array[Long]): Value[_] = {
    val (firstLcIndex, lastLcIndex) = getFirstAndLastLcIndex(index, lcIndexMaybe, tokens, locationCaches)
    new JsonObject(index, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
  }

  /**
   * Reads the depth from the start token itself, so the children range is asked for at that depth.
   */
  def getFirstAndLastLcIndex(startTokenIndex: Long,
                             lcIndexMaybe: Option[Long],
                             tokens: TokenArray,
                             locationCaches: LocationCaches): (Long, Long) = {
    val depth = JsonTokenHelper.getDepth(tokens(startTokenIndex))
    // Without a given index, the lookup uses the index of the token just before the start token.
    // For example, a start token at index 5 with depth 2 calls indexOf(4, 2).
    val lcIndex = lcIndexMaybe.getOrElse(locationCaches.indexOf(startTokenIndex - 1, depth))
    // The returned pair becomes the firstLcIndex and lastLcIndex that JsonArray and JsonObject are
    // built with.
    locationCaches.getFirstAndLastChildren(lcIndex, depth)
  }

}

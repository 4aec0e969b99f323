package org.mule.weave.v2.module.core.common

import org.mule.weave.v2.core.exception.WeaveIllegalArgumentException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.core.xml.reader.indexed.LocationCaches
import org.mule.weave.v2.module.reader.ILongArray
import org.mule.weave.v2.parser.location.Location

import scala.collection.mutable.ArrayBuffer

/**
  * Helper class for constructing the location cache.
  * The location cache is constructed based on a set of other caches (one for each level of depth of the data structure that is being parsed).
  * Each location cache of a certain depth contains an ILongArray where each long is the concatenation of the
  * token index (higher 32bit) and the index of its first child in the cache of the next depth (lower 32bit).
  * The cache is sorted in order of appearance of those values.
  *
  * @param tokenHelper utility for dealing with tokens
  */
class LocationCacheBuilder(tokenHelper: TokenHelper)(implicit ctx: EvaluationContext) {

  private val locationCaches = new ArrayBuffer[ILongArray]()
  /**
   * Int.MaxValue means no token has been added yet, so the first addToken and an empty build
   * update nothing.
   */
  private var previousDepth = Int.MaxValue

  /**
   * Uses OR, so it relies on the lower 32 bits still being zero, as addToken leaves them; updating
   * the same entry twice would merge both values.
   */
  def updateLastEntryIn(locationCache: ILongArray, lower32Value: Long): Unit = {
    val lastEntry = locationCache.last
    // Fill in the lower 32 Bits.
    val newLastEntry: Long = lastEntry | lower32Value
    val lastEntryIndex = locationCache.size - 1
    locationCache(lastEntryIndex) = newLastEntry
  }

  protected def initLocationCache(depth: Int): Unit = {
    // Adds only one level per call, so depth must never exceed the number of existing levels.
    if (locationCaches.size <= depth) {
      locationCaches += new LocationCache()
    }
  }

  /**
   * Retrieves the last entry in the location cache at the given depth
   */
  def lastToken(depth: Int): Long = {
    val lc = locationCaches(depth)
    lc(lc.size - 1)
  }

  /**
   * Gets the entry at the given index of the location cache at the given depth.
   */
  def getToken(depth: Int, index: Int): Long = {
    locationCaches(depth)(index)
  }

  def addToken(token: Array[Long], tokenIndex: Long): Unit = {
    // The index must fit in 32 bits so that shifting it left by 32 loses nothing.
    if (tokenIndex < 0 || tokenIndex > LocationCacheBuilder.MAX_INDEX) {
      val offset = tokenHelper.getOffset(token)
      val location = Location(s"Offset: ${offset}")
      val message = s"${TokenHelper.INVALID_TOKEN_ERROR_MSG}\nToken index: ${tokenIndex}"
      throw new WeaveIllegalArgumentException(message, location)
    }
    val depth = tokenHelper.getDepth(token)
    initLocationCache(depth)
    val currLocationCache: ILongArray = locationCaches(depth)
    // Here the previous token is the parent. Example: the parent's last entry is token 5 and this
    // level holds 3 entries, so the parent becomes (5 << 32) | 3.
    if (depth > previousDepth) {
      // The size of the current locationCache is the index of the element in the current token level (depth) that
      // we are adding since it has not been added yet.
      val lastAddedLCEntryIndex: Long = currLocationCache.size
      // This assumes depth rose by exactly one, with the parent as the last entry one level up.
      val parentLC: ILongArray = locationCaches(depth - 1)
      updateLastEntryIn(parentLC, lastAddedLCEntryIndex)
    } else if (depth == previousDepth) {
      //The previous token does not have children. So, we must mark its children index as NO_CHILDREN.
      updateLastEntryIn(currLocationCache, LocationCacheBuilder.NO_CHILDREN)
    } else {
      // The current token is not a child of the token on the previousDepth, so that token has no children
      if (previousDepth != Int.MaxValue) {
        // Only the token at previousDepth is closed; its ancestors already got their child index
        // when descending.
        updateLastEntryIn(locationCaches(previousDepth), LocationCacheBuilder.NO_CHILDREN)
      }
    }
    // Higher 32 bits hold the token index.
    // The lower 32 bits are initialized at 0. They will be filled when the next token is added or on build:
    // with the index of its first child, or with NO_CHILDREN if the token has no children.
    currLocationCache += (tokenIndex << 32)
    previousDepth = depth
  }

  /**
   * @return a [[LocationCaches]] object with the contents of all the caches created for each depth level, after
   *         marking the last added token with [[LocationCacheBuilder.NO_CHILDREN]].
   */
  def build(): LocationCaches = {
    if (previousDepth != Int.MaxValue) {
      val lc: ILongArray = locationCaches(previousDepth)
      updateLastEntryIn(lc, LocationCacheBuilder.NO_CHILDREN)
    }
    new LocationCaches(locationCaches.toArray)
  }
}

object LocationCacheBuilder {
  /**
   * All 32 lower bits are set, so OR-ing this value fills the whole child slot.
   */
  val NO_CHILDREN = (1L << 32) - 1
  val MAX_INDEX = (1L << 32) - 1
}

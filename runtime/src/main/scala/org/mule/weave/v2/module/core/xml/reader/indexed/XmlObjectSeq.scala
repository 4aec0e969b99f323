package org.mule.weave.v2.module.core.xml.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.xml.reader.indexed.TokenHelpers._
import org.mule.weave.v2.module.writer.WriterHelper

/**
 * Represents an [[XmlObjectSeq]] which is a range of key value pairs taken from the
 * location cache of a given depth.
 *
 * @param depth        - The depth from which elements must be taken
 * @param firstLcIndex - The first index of the key value pairs within the location cache
 * @param lastLcIndex  - The last index of the key value pair within the location cache
 * @param pr           - The parse result with the indexing structures
 * @param retriever    - The token's text value retriever
 */
class XmlObjectSeq(depth: Int, firstLcIndex: Long, lastLcIndex: Long, pr: ParseResult, retriever: TokenValueRetriever)
  extends LazyObjectSeq with IndexedObjectSeq with IndexAwareIteratorObjectSeq with AlreadyMaterializedObjectSeq {

  private val locationCache = pr.locationCaches(depth)

  def getKvpValue(index: Long): XmlKeyValuePairValue = {
    // Takes an absolute location cache index, not a position within this sequence.
    val tokenIndex = locationCache(index).getTokenIndex
    new XmlKeyValuePairValue(tokenIndex, index, pr, retriever)
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    // Out-of-range indexes, including negatives, return null rather than throwing.
    if (index < 0 || index >= size) {
      return null
    }
    // Callers pass positions relative to this sequence, so they are shifted into the location
    // cache: with firstLcIndex 10, index 0 reads entry 10.
    val lcIndex = firstLcIndex + index
    getKvpValue(lcIndex).evaluate
  }

  private def filter(key: Value[QualifiedName])(implicit ctx: EvaluationContext): ObjectSeq = {
    ObjectSeq(createFilteredIterator(key), true)
  }

  private def createFilteredIterator(k: Value[QualifiedName])(implicit ctx: EvaluationContext) = {
    new FilteredIndexedIterator(k, pr.tokens, locationCache, firstLcIndex, lastLcIndex) {
      override protected def hashCodeCalculator: String => Int = XmlTokenHelper.hash

      override protected def getTokenIndex(lCEntry: Long): Long = lCEntry.getTokenIndex

      override protected def getKeyLength(token: Array[Long]): Long = XmlTokenHelper.getQnameLength(token)

      override protected def getTokenHash(token: Array[Long]): Int = XmlTokenHelper.get16BitHashCode(token)

      override protected def getKvpValue(index: Long): KeyValuePair = XmlObjectSeq.this.getKvpValue(index).evaluate

      override protected def matchesPreCheck(token: Array[Long], localNameToSearchHashCode: Int, qualifiedNameToSearch: QualifiedName): Boolean = {
        // When the mixed content structure is honoured, text and CDATA tokens only match the text field name.
        val honourMixedContentStructure = ctx.serviceManager.settingsService.xmlReader.honourMixedContentStructure
        if (honourMixedContentStructure && XmlTokenHelper.isTextOrCdata(token)) {
          qualifiedNameToSearch.name == WriterHelper.TEXT_FIELD_NAME
        } else {
          super.matchesPreCheck(token, localNameToSearchHashCode, qualifiedNameToSearch)
        }
      }
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    // An empty filter result becomes None, so Some always holds at least one pair.
    val objectSeq = filter(key)
    if (objectSeq.isEmpty) None else Some(objectSeq)
  }

  override def size()(implicit ctx: EvaluationContext): Long = {
    // The range is inclusive at both ends: first 3 and last 5 give 5 - 2 = 3 entries, and last =
    // first - 1 gives 0.
    lastLcIndex - (firstLcIndex - 1)
  }

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = {
    size == 0
  }

  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = {
    val iterator = createFilteredIterator(key)
    // No match yields null rather than an empty selection, so callers must check for null.
    if (iterator.isEmpty) {
      null
    } else {
      val keyValuePair = iterator.next()
      val index = iterator.elementIndex()
      IndexedSelection(this, index, keyValuePair)
    }
  }

  override def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]] = {
    val iterator = createFilteredIterator(key)
    if (iterator.isEmpty) {
      null
    } else {
      val keyValuePair = iterator.next()
      val index = iterator.elementIndex()
      // Only the value of the first matching pair is kept; the index is still the one reported by
      // the iterator.
      IndexedSelection(this, index, keyValuePair._2)
    }
  }

}

/*
 * Parses CSV text lazily from a seekable source, keeping each field as a token that points back
 * into the source instead of copying text. A call to get or contains for an index past the cached
 * records parses forward until that record is reached. Each parsed record is cached twice: as one
 * packed record token in recordTokens, and as one entry token per column in csvEntries, so that a
 * record can be rebuilt later without parsing it again. The field location holds the offset where
 * the next unparsed line starts, and every parse seeks there first. The header line and any
 * leading lines are handled once, on the first lookup.
 */
package org.mule.weave.v2.module.core.csv.reader.parser

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.module.core.xml.reader.indexed.TokenArray
import org.mule.weave.v2.module.reader.{DefaultLongArray, SourceReader}
import org.mule.weave.v2.parser.location.{DefaultLocationCapable, UnknownLocation}

import scala.collection.mutable.ArrayBuffer

class IndexedCSVParser(val sourceReader: SourceReader, cSVSettings: CSVSettings)
                      (implicit ctx: EvaluationContext) extends CSVParser(cSVSettings) {

  /**
   * One packed token per cached body record, built from that record's offset into csvEntries and
   * its column count. Both arrays are registered with the context so they are closed along with
   * it.
   */
  val recordTokens = ctx.registerCloseable(new DefaultLongArray())
  val csvEntries = ctx.registerCloseable(new TokenArray())

  /**
   * Offset of the next unparsed line; skipLine and parseNext seek here before reading and advance
   * it after.
   */
  var location = 0L
  var headerProcessed = false

  def contains(index: Long): Boolean = {
    // A cached index answers at once; otherwise elementAt parses forward, which may read to the
    // end of the input.
    recordTokens.size > index || elementAt(index).isDefined
  }

  def get(index: Long): ObjectValue = {
    val parsed = elementAt(index)
    if (parsed.isDefined) {
      ObjectValue(new CSVObjectSeq(parsed.get, headers, headersWithIndex), DefaultLocationCapable(new IndexedCSVRecordLocation(parsed.get, this.sourceReader)))
    } else {
      throw new org.mule.weave.v2.core.exception.IndexOutOfBoundsException(UnknownLocation, index, recordTokens.size)
    }
  }

  /**
   * Advances location past one line, where "\n", a lone "\r" or "\r\n" ends it; a "\r" followed by
   * "\n" keeps reading so the pair is taken together. At end of input nothing moves.
   */
  override def skipLine(): Unit = {
    this.sourceReader.seek(this.location)
    var next = sourceReader.lookAheadAscii()
    if (next != '\uffff') {
      var value = sourceReader.readAscii()
      next = sourceReader.lookAheadAscii()
      this.location = this.sourceReader.position()
      while (next != '\uffff' && value != '\n' && (value != '\r' || next == '\n')) {
        value = sourceReader.readAscii()
        next = this.sourceReader.lookAheadAscii()
        this.location = this.sourceReader.position()
      }
    }
  }

  private def elementAt(index: Long): Option[Array[IndexedCSVCharSequence]] = {
    //skip header and lines
    if (!this.headerProcessed) {
      // The header line number counts from 1, so a value of 3 skips two lines before the header is
      // parsed, and 0 skips nothing.
      val headerLine = super.csvSettings.headerLineNumber
      val hasHeaderLine = headerLine > 0
      if (hasHeaderLine) {
        skipLines(headerLine - 1)
      }
      if (super.csvSettings.header) {
        val headerParsing = parseNext()
        if (headerParsing != null) {
          processHeaders(headerParsing)
        }
      }
      skipLines(linesToSkipBeforeBody)
      // Set so that the header and the skipped lines are handled on the first lookup only.
      this.headerProcessed = true
    }

    val size = recordTokens.size
    if (size <= index) {
      // Counts the records still to parse: with 2 cached and index 4, records 2, 3 and 4 are
      // parsed and cached, and only record 4 is returned.
      var remaining = index - size
      while (remaining >= 0) {
        val nextRecord = parseNext()
        // A null record means end of input; the loop still counts down, so it ends and None is
        // returned.
        if (nextRecord != null) {
          val recordToken = {
            val recordOffset = csvEntries.length
            val numOfColumns = nextRecord.length
            CsvTokenHelper.createRecordToken(recordOffset, numOfColumns)
          }
          //Cache record
          this.recordTokens += recordToken
          csvEntries ++= nextRecord.map(_.token)
          if (remaining == 0) {
            return Some(nextRecord)
          }
        }
        remaining -= 1
      }
    } else {
      // The cached path rebuilds the sequences from the stored tokens instead of rereading the
      // line.
      val recordToken = this.recordTokens(index)
      val record = CsvTokenHelper.getRecord(recordToken, this.csvEntries, this.sourceReader, this.helper)
      return Some(record)
    }
    None
  }

  private def parseNext(): Array[IndexedCSVCharSequence] = {
    var recordEntries: ArrayBuffer[IndexedCSVCharSequence] = null
    do {
      this.sourceReader.seek(this.location)
      recordEntries = new ArrayBuffer[IndexedCSVCharSequence]()
      val value = this.sourceReader.lookAheadAscii()
      if (value == '\uffff') {
        // If there is no data left to read the parseNext must returns null to indicate no more lines
        // are available.
        return null;
      }
      var recordFinished = false
      while (!recordFinished) {
        val entry = processNonQuotedEntry()
        recordEntries += entry.sequence
        recordFinished = entry.recordFinished
      }
      this.location = this.sourceReader.position()
    } while (super.csvSettings.ignoreEmptyLine && recordEntries.length == 1 && recordEntries(0).length == 0)
    recordEntries.toArray
  }

  /**
   * A quote opens a quoted field only while everything read so far is whitespace, which allows
   * leading spaces before the quote.
   */
  def processNonQuotedEntry(): EntryResult = {
    var result: EntryResult = null
    var isBlank = true
    val valueIndex = this.sourceReader.position()
    val isQuoted: Boolean = false
    while (result == null) {
      val next = read()
      if (isQuoteChar(next) && isBlank) {
        result = processQuotedEntry()
      } else if (isEscapeChar(next) && requiresEscape(this.sourceReader.lookAheadAscii())) {
        val c = read()
        if (!c.isWhitespace) {
          isBlank = false;
        }
      } else if (isColumnSeparator(next)) {
        // previousPosition is the offset before the separator, so the separator is left out of the
        // field.
        result = EntryResult(createEntry(valueIndex, isQuoted), recordFinished = false)
      } else if (isEndOfInput(next)) {
        result = EntryResult(createEntry(valueIndex, this.sourceReader.position() - valueIndex, isQuoted), recordFinished = true)
      } else if (isLineEnding(next)) {
        result = EntryResult(createEntry(valueIndex, isQuoted), recordFinished = true)
        // The "\n" of a "\r\n" pair is consumed here, so the next record does not begin with an
        // empty line.
        if (next == '\r' && this.sourceReader.lookAheadAscii() == '\n') {
          this.sourceReader.readAscii()
        }
      } else {
        if (!next.isWhitespace) {
          isBlank = false;
        }
      }

    }
    result
  }

  /**
   * Called after the opening quote, so valueIndex starts after it; consumeUntilEndOfEntry decides
   * whether the record ended.
   */
  def processQuotedEntry(): EntryResult = {
    val valueIndex = this.sourceReader.position()
    var result: EntryResult = null
    val isQuoted: Boolean = true
    while (result == null) {
      val next = read()
      // At a closing quote this size stops just before the quote.
      val size = this.sourceReader.previousPosition() - valueIndex
      if (isEscapeChar(next) && requiresEscapeInQuoted(sourceReader.lookAheadAscii())) {
        read()
      } else if (isQuoteChar(next)) {
        result = EntryResult(createEntry(valueIndex, size, isQuoted), consumeUntilEndOfEntry())
      } else if (isEndOfInput(next)) {
        // For an unterminated quote, a message is logged, the field runs to the end of input, and
        // the record ends; a negative size is clamped to 0.
        logInvalidEndOfString()
        val size = this.sourceReader.position() - valueIndex
        result = EntryResult(
          createEntry(
            valueIndex,
            if (size < 0) {
              0
            } else {
              size
            },
            isQuoted
          ),
          recordFinished = true
        )
      }
    }
    result
  }

  def createEntry(valueIndex: Long, isQuoted: Boolean): IndexedCSVCharSequence = {
    createEntry(valueIndex, this.sourceReader.previousPosition() - valueIndex, isQuoted)

  }

  /**
   * Only the offset, the length and the quoted flag are stored; the text itself is read back
   * through sourceReader and helper.
   */
  def createEntry(valueIndex: Long, size: Long, isQuoted: Boolean): IndexedCSVCharSequence = {
    val token = CsvEntryToken(valueIndex, size, isQuoted)
    new IndexedCSVCharSequence(token, sourceReader, helper)
  }

  case class EntryResult(sequence: IndexedCSVCharSequence, recordFinished: Boolean)
}

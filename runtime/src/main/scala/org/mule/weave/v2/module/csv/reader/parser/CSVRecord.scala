package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Represent a parsed CSV record.
 *
 * @param entries     The CSV entries within the record.
 * @param headers     The headers to use for the record.
 * @param headerIndex A map between the headers and the index, there may be repeated headers so we keep the order.
 */

class CSVRecord(val entries: Array[_ <: CSVEntry],
                val headers: Array[KeyValue],
                headerIndex: mutable.Map[String, ArrayBuffer[Int]],
                val location: Location) extends LocationCapable {

  /**
   * Provides the index of a given field.
   *
   * In the case of a CSV file without headers this method
   * will return and ArrayBuffer with a single value that is
   * going to match the field index without the presence of the header.
   *
   * @param name The name of the field
   * @return The index of a field with a given name
   */
  def headerIndex(name: String): Option[ArrayBuffer[Int]] = {
    // Uses the extended map, so entries past the last header resolve by their generated label.
    this._headersWithIndex.get(name)
  }

  /**
   * Provides the header label for a given index. If there is no headers it will return the index as a string.
   *
   * @param index The index if sought
   * @return The [[KeyValue]] of the index, a plain string key value if no headers or the header key value to use
   */
  def labels(index: Int): KeyValue = {
    // Without headers, labels are generated, but only for positions inside the record.
    if (headers.length == 0) {
      if (entries.length <= index) {
        throw new IndexOutOfBoundsException()
      }
      KeyValue(s"""${CSVParser.label_prefix}$index""")
    } else {
      try {
        headers(index)
      } catch {
        // Entries beyond the headers get a generated label; positions beyond the entries rethrow.
        case exception: IndexOutOfBoundsException =>
          if (entries.length > index) {
            KeyValue(s"""${CSVParser.label_prefix}$index""")
          } else {
            throw exception
          }
      }
    }
  }

  // Entries without a header get a generated label pointing at their position
  lazy private val _headersWithIndex: mutable.Map[String, ArrayBuffer[Int]] = {
    if (this.entries.length == this.headers.length) {
      headerIndex
    } else {
      // With 5 entries and 3 headers, diff is 2 and the range adds labels for indexes 3 and 4.
      val diff = this.entries.length - this.headers.length
      // ++ builds a new map, leaving the shared headerIndex untouched; a generated label replaces
      // an equal header key.
      headerIndex ++ (0 until diff).map {
        index =>
          val entryIndex = this.headers.length + index
          val label = s"""${CSVParser.label_prefix}$entryIndex"""
          (label, ArrayBuffer(entryIndex))
      }.toMap
    }
  }
}

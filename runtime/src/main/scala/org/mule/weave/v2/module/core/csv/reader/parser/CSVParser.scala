/*
 * Holds the CSV options and splits text into rows. CSVSettings registers header, separator, quote
 * and escape as module options and stores each value written to it, rejecting character options
 * that are not exactly one character. CSVParser reads those characters while it walks the text
 * with a single cursor, so each nextLine call continues where the previous one stopped. Called
 * after hasNext is false, nextLine returns a single empty value.
 */
package org.mule.weave.v2.module.core.csv.reader.parser

import org.mule.weave.v2.core.exception.InvalidOptionValueException
import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings, StringModuleOption}
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer

/**
 * The options the CSV reader and writer share. Each character option takes one character.
 */
class CSVSettings extends Settings {

  var header: Boolean = true
  var separator: Char = ','
  var quote: Char = '"'
  var escape: Char = '\\'

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      BooleanModuleOption("header", defaultValue = true, descriptionText = "Whether the first line names the columns.") +
      StringModuleOption("separator", ",", descriptionText = "The character between two values of a line.") +
      StringModuleOption("quote", "\"", descriptionText = "The character around a value that holds the separator, a quote or a line break.") +
      StringModuleOption("escape", "\\", descriptionText = "The character before a quote inside a quoted value.")
  }

  private def char(settingName: String, value: Any): Char = {
    val text = String.valueOf(value)
    // An empty string or "||" fails, since each of these options must be exactly one character;
    // the error names the option and has no location.
    if (text.length != 1) throw new InvalidOptionValueException(UnknownLocation, settingName)
    text.charAt(0)
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "header" => header = value.asInstanceOf[Boolean]
      case "separator" => separator = char(settingName, value)
      case "quote" => quote = char(settingName, value)
      case "escape" => escape = char(settingName, value)
      // Names this class does not know are passed on to the parent settings.
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

/**
 * Splits CSV text into lines of values. A quoted value may hold separators, line breaks and quotes
 * (doubled, or after the escape character).
 */
class CSVParser(text: String, settings: CSVSettings) {

  private var pos = 0

  /**
   * Stops at the last character, so a final line break produces no extra empty row.
   */
  def hasNext: Boolean = pos < text.length

  def nextLine(): Seq[String] = {
    val values = ArrayBuffer[String]()
    val current = new StringBuilder()
    var endOfLine = false
    while (!endOfLine) {
      // A quote is special only as the first character of a value; anywhere else it is kept as
      // text.
      if (pos < text.length && text.charAt(pos) == settings.quote) {
        pos += 1
        var closed = false
        while (!closed && pos < text.length) {
          val c = text.charAt(pos)
          // A doubled quote, or the escape character followed by a quote, becomes one quote: with
          // the defaults, "a""b" and "a\"b" both read as a"b.
          if ((c == settings.escape || c == settings.quote) && pos + 1 < text.length && text.charAt(pos + 1) == settings.quote) {
            current.append(settings.quote)
            pos += 2
          } else if (c == settings.quote) {
            closed = true
            pos += 1
          } else {
            current.append(c)
            pos += 1
          }
        }
      }
      // Reads up to a separator or line break; after a closing quote this also appends any
      // trailing text, so "a"b gives ab.
      while (pos < text.length && text.charAt(pos) != settings.separator && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') {
        current.append(text.charAt(pos))
        pos += 1
      }
      values += current.toString
      current.clear()
      // A separator starts another value on the same line, so a line ending in a separator, like
      // 1,2, gives a last empty value.
      if (pos < text.length && text.charAt(pos) == settings.separator) {
        pos += 1
      } else {
        // Accepts \r\n, \n or a lone \r as a line end; a blank line gives one empty value.
        if (pos < text.length && text.charAt(pos) == '\r') pos += 1
        if (pos < text.length && text.charAt(pos) == '\n') pos += 1
        endOfLine = true
      }
    }
    values
  }
}


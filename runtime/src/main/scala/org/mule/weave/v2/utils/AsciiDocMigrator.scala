package org.mule.weave.v2.utils

import scala.collection.mutable.ArrayBuffer

/**
  * Writes a doc comment, written in AsciiDoc as the language's doc comments are, in Markdown: `== Title` as
  * `## Title`, a `[source,Lang]` block between `----` lines as a fenced code block, a `|===` table as a
  * Markdown table (its first row the header), `*bold*` as `**bold**`. Other lines are kept as they are.
  */
object AsciiDocMigrator {

  private val Heading = "^(={2,6})\\s+(.*)$".r
  private val Source = "^\\[source(?:,\\s*([^,\\]]*))?.*\\]$".r
  private val Attributes = "^\\[.*\\]$".r
  // Constrained bold: the stars stand next to the text and not inside a word.
  private val Bold = "(?<![\\w*])\\*(?=\\S)([^*\\n]*?\\S)\\*(?![\\w*])".r

  def toMarkDown(doc: String): String = {
    val lines = doc.split("\r?\n", -1)
    val result = ArrayBuffer[String]()
    var i = 0
    def block(from: Int, delimiter: String): Seq[String] = lines.drop(from).takeWhile(_.trim != delimiter)
    while (i < lines.length) {
      val line = lines(i).trim
      val next = if (i + 1 < lines.length) lines(i + 1).trim else ""
      line match {
        case Source(lang) if next == "----" =>
          val code = block(i + 2, "----")
          result += "```" + Option(lang).map(_.trim.toLowerCase).getOrElse("")
          result ++= code
          result += "```"
          i += code.length + 3
        case Attributes() if next == "|===" || next == "----" =>
          // The attributes of the table or block that follows (`[%header, cols="1,3"]`) have no Markdown form.
          i += 1
        case "|===" =>
          val rows = block(i + 1, "|===")
          result ++= table(rows)
          i += rows.length + 2
        case "----" =>
          val code = block(i + 1, "----")
          result += "```"
          result ++= code
          result += "```"
          i += code.length + 2
        case Heading(level, title) =>
          result += "#" * level.length + " " + bold(title)
          i += 1
        case _ =>
          result += bold(lines(i))
          i += 1
      }
    }
    result.mkString("\n")
  }

  private def bold(text: String): String = Bold.replaceAllIn(text, m => java.util.regex.Matcher.quoteReplacement("**" + m.group(1) + "**"))

  /**
    * Each `|` starts a cell; the first line's cells give the number of columns, so a row may span lines.
    */
  private def table(lines: Seq[String]): Seq[String] = {
    val cellsOf = lines.map(_.trim).filter(_.nonEmpty).map(line => line.stripPrefix("|").split("\\|", -1).map(_.trim).toSeq)
    if (cellsOf.isEmpty) {
      Seq()
    } else {
      val columns = cellsOf.head.length
      val rows = cellsOf.flatten.grouped(columns).map(_.padTo(columns, "")).toSeq
      def row(cells: Seq[String]) = cells.map(bold).mkString("| ", " | ", " |")
      Seq(row(rows.head), Seq.fill(columns)("---").mkString("| ", " | ", " |")) ++ rows.tail.map(row)
    }
  }
}

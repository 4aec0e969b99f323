/*
 * Turns test results and line coverage into report files under a given folder. save creates the
 * folder and writes UTF-8 text. xml and json escape the text they embed. write chooses the report
 * by kind. writeCoverage parses each source module, gathers its coverable lines and marks each as
 * run or not from the executed set.
 */
package org.mule.weave.v2.module.test.runner

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.mule.weave.v2.parser.DocumentParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.header.directives.DirectiveNode
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.ast.header.directives.VarDirective
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResourceFactory

/**
  * The reports of a run: JUnit XML per suite (`TEST-a.b.X.xml`), JSON (`weave-test-results.json`), HTML
  * (`index.html`), and the coverage of the source modules as HTML (`index.html`) or Sonar's generic
  * format (`sonar-coverage.xml`).
  */
object TestReports {

  /**
   * Missing parent folders are created, and an existing file of the same name is overwritten.
   */
  private def save(folder: File, name: String, content: String): Unit = {
    folder.mkdirs()
    Files.write(new File(folder, name).toPath, content.getBytes(StandardCharsets.UTF_8))
  }

  /**
   * Used for attributes and HTML text alike. For example a<b becomes a&lt;b. Control characters
   * other than newline and tab are dropped, carriage return included. The single quote is left as
   * is.
   */
  private def xml(text: String): String = text.flatMap({
    case '&' => "&amp;"
    case '<' => "&lt;"
    case '>' => "&gt;"
    case '"' => "&quot;"
    case c if c < ' ' && c != '\n' && c != '\t' => ""
    case c => c.toString
  })

  private def json(text: String): String = "\"" + text.flatMap({
    case '"' => "\\\""
    case '\\' => "\\\\"
    case c if c < ' ' => "\\u%04x".format(c.toInt)
    case c => c.toString
  }) + "\""

  /**
   * Locale.ROOT keeps a dot as the separator whatever the default locale is, so 1234 ms gives
   * 1.234.
   */
  private def seconds(millis: Long): String = "%.3f".formatLocal(java.util.Locale.ROOT, millis / 1000.0)

  /**
   * Only junit, json and html are matched; any other kind throws a MatchError.
   */
  def write(kind: String, folder: File, results: Seq[TestResult]): Unit = kind match {
    case "junit" =>
      // Each suite gets one file, and its name has :: turned into dots, so a::b::X is written as
      // TEST-a.b.X.xml.
      results.groupBy(_.suite).foreach({ case (suite, cases) =>
        val name = suite.replace("::", ".")
        val body = cases.map(c => {
          val outcome = c.status match {
            case "FAIL" => s"""<failure message="${xml(c.message)}"/>"""
            case "ERROR" => s"""<error message="${xml(c.message)}"/>"""
            // A passing case gets an empty testcase element.
            case _ => ""
          }
          s"""  <testcase classname="$name" name="${xml(c.name)}" time="${seconds(c.time)}">$outcome</testcase>"""
        })
        // The suite time is the sum of its cases' times.
        save(folder, s"TEST-$name.xml", s"""<?xml version="1.0" encoding="UTF-8"?>
          |<testsuite name="$name" tests="${cases.size}" failures="${cases.count(_.status == "FAIL")}" errors="${cases.count(_.status == "ERROR")}" time="${seconds(cases.map(_.time).sum)}">
          |${body.mkString("\n")}
          |</testsuite>
          |""".stripMargin)
      })
    case "json" =>
      // Unlike the other reports, time stays in raw milliseconds here.
      val tests = results.map(r => s"""{"suite": ${json(r.suite)}, "name": ${json(r.name)}, "status": ${json(r.status)}, "message": ${json(r.message)}, "time": ${r.time}}""")
      save(folder, "weave-test-results.json", s"""{"tests": ${results.size}, "failures": ${results.count(_.status == "FAIL")}, "errors": ${results.count(_.status == "ERROR")},
        | "results": [${tests.mkString(",\n  ")}]}
        |""".stripMargin)
    case "html" =>
      // The row class is the status, which matches the PASS, FAIL and ERROR rules of the page
      // style for colouring.
      val rows = results.map(r => s"<tr class='${r.status}'><td>${xml(r.suite)}</td><td>${r.status}</td><td>${seconds(r.time)}</td><td>${xml(r.message)}</td></tr>")
      save(folder, "index.html", page("Test results", s"<p>Tests run: ${results.size}, Failures: ${results.count(_.status == "FAIL")}, Errors: ${results.count(_.status == "ERROR")}</p>" +
        s"<table><tr><th>Test</th><th>Status</th><th>Time (s)</th><th>Message</th></tr>\n${rows.mkString("\n")}</table>"))
  }

  /**
   * The title is inserted unescaped; both callers pass fixed text.
   */
  private def page(title: String, body: String): String = {
    s"""<!DOCTYPE html>
       |<html><head><meta charset="UTF-8"><title>$title</title>
       |<style>td, th {padding: 2px 8px; text-align: left} .PASS {color: green} .FAIL, .ERROR {color: red}</style></head>
       |<body><h1>$title</h1>
       |$body
       |</body></html>
       |""".stripMargin
  }

  /**
    * The lines that can run: where a node of a function's body, a variable's value or a mapping's body starts.
    */
  private def coverableLines(node: AstNode): Seq[Int] = node match {
    case DocumentNode(header, root) => header.directives.flatMap(coverableLines) ++ coverableLines(root)
    case m: ModuleNode => m.elements.flatMap(coverableLines)
    case f: FunctionDirectiveNode => coverableLines(f.literal.body)
    case v: VarDirective => coverableLines(v.value)
    // Any other directive adds no lines.
    case _: DirectiveNode => Seq()
    // A node adds its own start line and then its children's. Repeated lines are removed by the
    // caller.
    case other => other.location().startPosition.line +: other.children().flatMap(coverableLines)
  }

  /**
    * For each module (name and file) of the source folders, which of its lines ran: `executed` holds the module
    * and line of each node that ran.
    */
  def writeCoverage(kind: String, folder: File, modules: Seq[(String, File)], executed: Set[(String, Int)], parsers: ModuleParserManager): Unit = {
    val coverage = modules.map({ case (name, file) =>
      // Each module is only parsed here, not compiled. A module that fails to parse gets no lines.
      val parsed = new DocumentParser().parse(WeaveResourceFactory.fromFile(file), ParsingContext(NameIdentifier(name), parsers))
      val lines = if (parsed.hasResult()) coverableLines(parsed.getResult().astNode).filter(_ > 0).distinct.sorted else Seq()
      (name, file, lines.map(l => l -> executed.contains((name, l))))
    })
    // Only sonar and html are matched; another kind throws a MatchError.
    kind match {
      case "sonar" =>
        // The path is the file as built from the source folder argument, relative or absolute as
        // that was given.
        val files = coverage.map({ case (_, file, lines) =>
          s"""  <file path="${xml(file.getPath)}">
             |${lines.map(l => s"""    <lineToCover lineNumber="${l._1}" covered="${l._2}"/>""").mkString("\n")}
             |  </file>""".stripMargin
        })
        save(folder, "sonar-coverage.xml", s"""<coverage version="1">\n${files.mkString("\n")}\n</coverage>\n""")
      case "html" =>
        // Integer division floors the share, so 2 of 3 lines shows 66%. A module with no coverable
        // lines counts as 100%.
        def percent(covered: Int, total: Int): String = if (total == 0) "100%" else s"${covered * 100 / total}%"
        val rows = coverage.map({ case (name, _, lines) =>
          val covered = lines.count(_._2)
          s"<tr><td>${xml(name)}</td><td>$covered/${lines.size}</td><td>${percent(covered, lines.size)}</td><td>${lines.filterNot(_._2).map(_._1).mkString(", ")}</td></tr>"
        })
        // The totals line counts the lines of all modules together.
        val all = coverage.flatMap(_._3)
        save(folder, "index.html", page("Coverage", s"<p>Lines covered: ${all.count(_._2)}/${all.size} (${percent(all.count(_._2), all.size)})</p>" +
          s"<table><tr><th>Module</th><th>Lines</th><th>Covered</th><th>Lines not run</th></tr>\n${rows.mkString("\n")}</table>"))
    }
  }
}

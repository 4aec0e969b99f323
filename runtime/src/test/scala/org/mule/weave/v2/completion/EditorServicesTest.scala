/*
 * Runs auto-completion and hover on scripts as they are being typed, with a demo::Lib module
 * served from memory, and checks the AsciiDoc to Markdown conversion of doc comments. Each
 * document marks the cursor with |; at removes it to get the resource text and uses its index as
 * the offset.
 */
package org.mule.weave.v2.completion

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.hover.HoverService
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase._
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.utils.AsciiDocMigrator

class EditorServicesTest {

  private val lib = new ModuleLoader {
    override def resource(name: NameIdentifier, context: ParsingContext): Option[WeaveResource] =
      // The filter gives None for any name but demo::Lib.
      Some(WeaveResource("demo/Lib.dwl", "/** Doubles *n*. */ fun twice(n: Number): Number = n * 2\nvar rec = {x: 1, y: \"a\"}")).filter(_ => name.name == "demo::Lib")
  }

  /**
   * Every completion document follows this header, so twice, rec and total are in scope; total's
   * doc comment is what hover reports.
   */
  private val header = "%dw 2.0\nimport * from demo::Lib\n/** The sum. */\nvar total = 1\n---\n"

  // The document with `|` marking the offset.
  private def at(document: String): (WeaveResource, Int, ParsingContext) = {
    // lib is listed ahead of the loader that reads modules through the class loader.
    val context = ParsingContext(NameIdentifier("main"), ModuleParsingPhasesManager(ModuleLoaderManager(lib, ModuleLoader(ClassLoaderWeaveResourceResolver()))))
    (WeaveResource("main.dwl", document.replace("|", "")), document.indexOf('|'), context)
  }

  private def complete(document: String): Seq[String] = {
    val (resource, offset, context) = at(header + document)
    // No data formats are offered; each suggestion is printed as name: type for comparison.
    new AutoCompletionService(context, new DataFormatDescriptorProvider {
      override def dataFormats(): Array[DataFormatDescriptor] = Array()
    }).suggest(resource, offset).suggestions.map(s => s"${s.name}: ${s.wtype}")
  }

  @Test
  def completionAndHoverReadTheTreeWhileItIsTyped(): Unit = {
    // rec is {x: 1, y: "a"}, so after rec. its fields are suggested with their types, though the
    // object is still unclosed.
    assertEquals(Seq("x: Number", "y: String"), complete("{a: rec.|"))
    // Selecting x over an array of rec gives Array<Number>; the text after the cursor doesn't stop
    // completion.
    assertEquals(Seq("x: Array<Number>"), complete("[rec].x| ++ [1]"))
    // Inside an unfinished lambda, item is typed Number from the [1] it maps over.
    assertEquals(Seq("item: Number"), complete("[1] map (item) -> {q: it|"))
    // A string holds no comment.
    assertEquals(Seq("twice: (n: Number) -> Number"), complete("\"//\" ++ tw|"))
    val (resource, offset, context) = at(header.replace("var total", "var to|tal") + "total")
    // Hovering inside total's name gives its inferred type and the text of its doc comment.
    assertEquals("Some(HoverMessage(Number,Some(The sum.)))", new HoverService(context).hover(resource, offset).toString)
  }

  @Test
  def asciiDocHeadingsTablesAndSourceBlocksBecomeMarkdown(): Unit = {
    // The table's first row sets two columns, so "| n" and "| the *number*" on separate lines join
    // into one row; the attribute line before the table and linenums in the source block leave no
    // trace.
    val doc = "Doubles *n*.\n\n=== Parameters\n\n[%header, cols=\"1,3\"]\n|===\n| Name | Description\n| n\n| the *number*\n|===\n\n" +
      "==== Source\n\n[source,Json,linenums]\n----\n{\"a\": \"*b*\"}\n----"
    // Stars inside the code block stay as they are, and the language name Json is lower-cased.
    assertEquals("Doubles **n**.\n\n### Parameters\n\n| Name | Description |\n| --- | --- |\n| n | the **number** |\n\n" +
      "#### Source\n\n```json\n{\"a\": \"*b*\"}\n```", AsciiDocMigrator.toMarkDown(doc))
  }
}

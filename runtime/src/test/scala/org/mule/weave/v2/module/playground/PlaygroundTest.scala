/*
 * Checks the dw::Playground module from scripts, and PlaygroundRunner through its main. run
 * compiles a script that imports the module and fails on any compile error. It then executes the
 * script with no inputs and returns its one-line JSON output. The tests cover typeOf,
 * listDataFormats, resolveModule and exec, each compared as exact JSON.
 */
package org.mule.weave.v2.module.playground

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory

class PlaygroundTest {

  /**
    * What a script that imports the playground module writes, in JSON on one line.
    */
  private def run(body: String): String = {
    // indent=false keeps the output on one line, so it can be compared as a whole string.
    val script = s"%dw 2.0\nimport * from dw::Playground\noutput application/json indent=false\n---\n$body"
    val result = WeaveCompiler.compile(WeaveResourceFactory.fromContent(script), ParsingContextFactory.createParsingContext(NameIdentifier("test.dwl")))
    // Joins all compile errors into the assertion message.
    assertFalse(result.errorMessages.map(_._2.message).mkString("\n"), result.hasErrors())
    // Runs with no bindings in a fresh context.
    result.getResult().executable.execute(Map(), ctx = EvaluationContext()).getContentAsString
  }

  @Test
  def runnerWritesTheMappingFirstOnTheClassPathOnItsInputs(): Unit = {
    // The test classes come first on the class path: their mapping hides the one the runtime ships.
    val payload = File.createTempFile("payload", ".json")
    // Removed when the JVM exits, not when the test ends.
    payload.deleteOnExit()
    Files.write(payload.toPath, """{"items": [1, 2, 3]}""".getBytes("UTF-8"))
    val output = new ByteArrayOutputStream()
    // Set before the App body runs (it runs only from main(args)), so they stay.
    PlaygroundRunner.output = output
    // Each input pairs the name a mapping reads with the file it is read from.
    PlaygroundRunner.inputs = Seq("payload" -> payload)
    PlaygroundRunner.main()
    // total is the sum 1 + 2 + 3 of the items, and type is the payload's inferred type.
    assertEquals("""{"total":6,"type":"{items: Array<Number>}"}""", output.toString("UTF-8"))
  }

  @Test
  def typeOfTellsTheTypeOfASampleAndNullWhenItCantBeRead(): Unit = {
    // XML text is a string, so <a>1</a> gives {a: String}. An unknown MIME type gives null rather
    // than an error.
    assertEquals("""["{a: Number, b: Array<String>}","{a: String}",null]""",
      run("""[typeOf("{\"a\": 1, \"b\": [\"x\"]}", "application/json", "UTF-8", {}), typeOf("<a>1</a>", "application/xml", "UTF-8", {}),
        | typeOf("x", "application/unknown", "UTF-8", {})]""".stripMargin))
  }

  @Test
  def dataFormatsAreListedWithTheirOptions(): Unit = {
    // Selecting defaultMimeType on the filtered array gives one entry per match, hence the
    // brackets. The CSV reader's separator option reports its own name.
    assertEquals("""[["application/json"],"separator"]""",
      run("""do { var formats = listDataFormats() --- [(formats filter $.name == "json").defaultMimeType, (formats filter $.name == "csv")[0].readerOptions.separator.name] }"""))
  }

  @Test
  def moduleResolverGivesAModuleOfANamedLoaderElseAnErrorMessage(): Unit = {
    // `test` is the loader that the agent's tests register as a service.
    assertEquals("""[{"content":"fun f() = 1","identifier":"a::B"},{"errorMessage":"No loader found for a::Missing","identifier":"a::Missing"}]""",
      run("""[resolveModule("test", "a::B"), resolveModule("test", "a::Missing")]"""))
  }

  @Test
  def execWritesWhatAScriptWritesOnItsInputsOrWhyItFailed(): Unit = {
    // exec returns result and mimeType on success. A syntax error's message ends with its row and
    // column in braces, and an input with an unknown MIME type also yields an error message.
    assertEquals("""[{"result":"{\"n\":2}","mimeType":"application/json"},"Unexpected end of input, expecting an expression {3:4}",true]""",
      run("""[exec("output application/json indent=false\n---\n{n: payload.n + 1}", {payload: {content: "{\"n\": 1}", mimeType: "application/json"}}),
        | exec("output application/json\n---\n[1,", {}).errorMessage,
        | exec("output application/json\n---\n{n: payload.n}", {payload: {content: "{}", mimeType: "application/unknown"}}).errorMessage != null]""".stripMargin))
  }
}

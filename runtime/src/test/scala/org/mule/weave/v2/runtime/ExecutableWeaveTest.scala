/*
 * Compiles scripts that read five file inputs, one each of JSON, XML, CSV, YAML and plain text,
 * and checks what they write in each output format, then runs the scripting facade with its
 * bindings. The run helper declares every key of inputs as an implicit input before compiling,
 * builds the readers from the files, and executes with one evaluation context, which is used both
 * by the readers and by execution. The facade tests bind a file, a string, a list of streams and a
 * plain Java object instead.
 */
package org.mule.weave.v2.runtime

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory

class ExecutableWeaveTest {

  private def file(suffix: String, content: String): File = {
    val f = File.createTempFile("input", suffix)
    // Each temp file is removed when the JVM exits, and its suffix sets the format it is read in.
    f.deleteOnExit()
    Files.write(f.toPath, content.getBytes("UTF-8"))
    f
  }

  private val inputs = Map(
    "j" -> file(".json", """{"b": {"c": "x"}}"""),
    "x" -> file(".xml", """<root><item id="1">A</item><item id="2">B</item></root>"""),
    "c" -> file(".csv", "name,age\nana,3\n"),
    "y" -> file(".yaml", "b: [y]\n"),
    "t" -> file(".txt", "hello"))

  /**
    * Reads every input from its file, in the format of its extension, and writes in the script's output format.
    */
  private def run(output: String, body: String): DataWeaveResult = {
    val ctx = EvaluationContext()
    val script = s"%dw 2.0\noutput $output\n---\n$body"
    val context = ParsingContextFactory.createParsingContext(NameIdentifier("test.dwl"))
    // Every key of inputs is declared before compiling, so the script can refer to j, x, c, y and
    // t.
    inputs.keys.foreach(context.addImplicitInput(_, None))
    val result = WeaveCompiler.compile(WeaveResourceFactory.fromContent(script), context)
    // The assertion message holds the compile errors, so a failing test shows why it failed.
    assertFalse(result.errorMessages.map(_._2.message).mkString, result.hasErrors())
    val executable = result.getResult().executable
    executable.execute(ExecutableWeaveHelper.buildReaders(executable, inputs, ctx), ctx = ctx)
  }

  /**
   * x.root.*item selects every item element, so mapping to their id attributes gives ["1", "2"].
   */
  private val fields = "{json: j.b.c, xml: x.root.*item map $.@id, csv: c[0].name, yaml: y.b[0], txt: t}"

  @Test
  def writesInputsOfEachFormatInEachFormat(): Unit = {
    assertEquals("""{"json":"x","xml":["1","2"],"csv":"ana","yaml":"y","txt":"hello"}""", run("application/json indent=false", fields).getContentAsString)
    assertEquals("""<root><json>x</json><xml>1</xml><xml>2</xml><csv>ana</csv><yaml>y</yaml><txt>hello</txt></root>""",
      run("application/xml indent=false", s"{root: $fields}").getContentAsString.replaceAll("<\\?xml[^>]*>\\s*", ""))
    // Row endings are reduced to \n because the CSV writer may end rows with \r\n.
    assertEquals("json,csv\nx,ana\n", run("application/csv", "[{json: j.b.c, csv: c[0].name}]").getContentAsString.replace("\r\n", "\n"))
    assertEquals("{json=x, xml=[1, 2], csv=ana, yaml=y, txt=hello}", run("application/java", fields).getContent.toString)
    assertEquals("hello x", run("text/plain", "t ++ \" \" ++ j.b.c").getContentAsString)
    assertEquals("json: x\nyaml: y\n", run("application/yaml", "{json: j.b.c, yaml: y.b[0]}").getContentAsString)
    // {b: [1]} is written as JSON and read back, so a is [1], printed with the dw writer's
    // indentation.
    val dw = run("application/dw", "{a: read(write({b: [1]}, \"application/json\"), \"application/json\").b}")
    assertEquals(("application/dw", "{\n  a: [\n    1\n  ]\n}"), (dw.mimeType, dw.getContentAsString))
  }

  @Test
  def scriptingFacadeRunsWithBindings(): Unit = {
    val script = new DataWeaveScriptingEngine().compile("%dw 2.0\noutput application/json indent=false\n---\n{n: payload.n + 1, name: name}", Array("payload"))
    val bindings = new ScriptingBindings().addBinding("payload", file(".json", """{"n": 1}"""), "application/json").addBinding("name", "ana", "application/java")
    assertEquals("""{"n":2,"name":"ana"}""", script.write(bindings).getContentAsString)
  }

  @Test
  def javaBindingsGiveStreamsAsBinariesPublicFieldsAndKeysWithTheirAttributes(): Unit = {
    val script = new DataWeaveScriptingEngine().compile("""%dw 2.0
      |output application/json indent=false
      |var key = ({k @(n: 1): 2} pluck $$)[0]
      |---
      |{size: sizeOf(files[0]), a: read(files[0], "application/json").a, top: insets.top, n: {(key): 3}.k.@n}""".stripMargin, Array("files", "insets"))
    val bindings = new ScriptingBindings()
      .addBinding("files", java.util.Collections.singletonList(new java.io.ByteArrayInputStream("""{"a": 7}""".getBytes("UTF-8"))), "application/java")
      .addBinding("insets", new java.awt.Insets(5, 0, 0, 0), "application/java")
    // size is 8 because the stream holds the 8 bytes of {"a": 7}, so a stream in a Java list reads
    // as binary; top comes from the public field of Insets, and n from the attribute the key kept
    // through pluck.
    assertEquals("""{"size":8,"a":7,"top":5,"n":1}""", script.write(bindings).getContentAsString)
  }
}

/*
 * Drives the agent's command executor directly, without a socket, and checks each command's
 * answer. It covers previews (output override, input directive options, errors, a timeout), module
 * loading and listing, data format descriptions, type inference from samples, per-request class
 * paths and unknown commands. Most requests go through run, which unwraps a SuccessResponse with
 * id "1" and turns any other answer into an AssertionError.
 */
package org.mule.weave.v2.agent.server

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.agent.api.message.Body
import org.mule.weave.v2.agent.api.message.ClientRequest
import org.mule.weave.v2.agent.api.message.Result
import org.mule.weave.v2.agent.api.message.SuccessResponse
import org.mule.weave.v2.agent.api.message.UnexpectedErrorResponse
import org.mule.weave.v2.agent.commons.commands.Commands
import org.mule.weave.v2.agent.commons.dto._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResource

/**
  * A module loader found through the service loader (see the test resources), named `test`.
  */
class TestModuleLoader extends ModuleLoader {
  /**
   * The name by which LoadModuleBody can pick this loader, and the single entry expected back from
   * AvailableModulesCommand.
   */
  override def name(): Option[String] = Some("test")

  override def resource(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[WeaveResource] = {
    // Serves one fixed module, a::B, with the body fun f() = 1; any other name gives None.
    if (moduleName.name == "a::B") Some(WeaveResource("test://a/B.dwl", "fun f() = 1")) else None
  }
}

class AgentCommandsTest {

  /**
   * JUnit creates a new test instance for each test method, so each test gets its own executor.
   */
  private val executor = RequestExecutor()

  /**
   * Every request carries id "1"; a response with another id or of another kind fails the test,
   * and the message shows what came back.
   */
  private def run(command: String, body: Body): Result = executor.execute(InternalRequest(ClientRequest("1", command, body))) match {
    case SuccessResponse("1", result) => result
    case other => throw new AssertionError(s"Unexpected response $other")
  }

  /**
   * The content is sent as UTF-8 bytes; the name is what the input is bound to in the script, such
   * as payload or vars.
   */
  private def file(name: String, content: String, mime: String) = FileElement(name, content.getBytes(StandardCharsets.UTF_8), mime)

  private def preview(script: String, inputs: Array[FileElement], outputMimeType: Option[String] = None): PreviewResult = {
    // The script gets a timeout of 10000 (the endless test shows a smaller one ending a run). The
    // class path and the field after it are null. The result is cast, so a non-preview answer
    // fails with ClassCastException.
    run(Commands.RunPreviewCommand, RunPreviewBody(inputs, script, "preview.dwl", 10000, null, null, outputMimeType, unsecured = false)).asInstanceOf[PreviewResult]
  }

  @Test
  def runPreviewAnswersOutputAndLogs(): Unit = {
    // payload.a is 1, so n is 2; log returns its value, 1, as l, and sends "seen - 1" to the
    // messages.
    val script = "%dw 2.0\noutput application/json indent=false\n---\n{n: payload.a + 1, l: log(\"seen\", payload.a)}"
    preview(script, Array(file("payload", """{"a": 1}""", "application/json"))) match {
      case SuccessPreviewResult(bytes, mime, extension, encoding, messages) =>
        assertEquals("""{"n":2,"l":1}""", new String(bytes, StandardCharsets.UTF_8))
        // The extension, mime type and encoding all follow from the script's JSON output
        // directive.
        assertEquals((".json", "application/json", "UTF-8"), (extension, mime, encoding))
        assertEquals(Seq("seen - 1"), messages.map(_.message))
      case other => fail(s"Unexpected $other")
    }
    // The mime type given replaces the script's output directive.
    preview(script, Array(file("payload", "a: 2", "application/yaml")), Some("application/csv")) match {
      // The YAML input a: 2 gives n 3 and l 2; CSV writes a header row, then the values. CRLF is
      // turned into LF so the check doesn't depend on the writer's line ending.
      case result: SuccessPreviewResult => assertEquals("n,l\n3,2\n", new String(result.result, StandardCharsets.UTF_8).replace("\r\n", "\n"))
      case other => fail(s"Unexpected $other")
    }
    // An input is read with the options of its `input` directive.
    val csv = "%dw 2.0\ninput payload application/csv separator=\";\"\noutput application/json indent=false\n---\npayload map {total: ($.q as Number) * 2}"
    // With the ; separator, the rows split into name and q; q is 3 and 4 as text, cast to Number
    // and doubled to 6 and 8.
    preview(csv, Array(file("payload", "name;q\nann;3\nbob;4\n", "application/csv"))) match {
      case result: SuccessPreviewResult => assertEquals("""[{"total":6},{"total":8}]""", new String(result.result, StandardCharsets.UTF_8))
      case other => fail(s"Unexpected $other")
    }
  }

  @Test
  def failedPreviewsAnswerWhy(): Unit = {
    preview("%dw 2.0\n---\n{a: missing}", Array()) match {
      case FailedPreviewResult(message, _) => assertTrue(message, message.contains("missing") && message.contains("3:5"))
      case other => fail(s"Unexpected $other")
    }
    // fib(40) runs far longer than the 300 given here, so the preview must end with a failure
    // naming Timeout instead of hanging the test.
    val endless = run(Commands.RunPreviewCommand, RunPreviewBody(Array(), "%dw 2.0\nfun fib(n) = if (n < 2) n else fib(n - 1) + fib(n - 2)\n---\nfib(40)", "endless.dwl", 300, null, null, None, unsecured = false))
    endless match {
      case FailedPreviewResult(message, _) => assertTrue(message, message.contains("Timeout"))
      case other => fail(s"Unexpected $other")
    }
  }

  @Test
  def modulesAreLoadedAndListed(): Unit = {
    // dw::Core, with no loader named, comes from the runtime's own modules: its text holds fun sum
    // and its url ends in dw/Core.dwl.
    val core = run(Commands.LoadModuleCommand, LoadModuleBody("dw::Core", None, null)).asInstanceOf[LoadModule]
    assertTrue(core.content.get.contains("fun sum"))
    assertTrue(core.url.get, core.url.get.endsWith("dw/Core.dwl"))
    // Naming the test loader returns exactly what TestModuleLoader serves; an unknown module gives
    // LoadModule(None, None) instead of an error.
    assertEquals(LoadModule(Some("fun f() = 1"), Some("test://a/B.dwl")), run(Commands.LoadModuleCommand, LoadModuleBody("a::B", Some("test"), null)))
    assertEquals(LoadModule(None, None), run(Commands.LoadModuleCommand, LoadModuleBody("a::Missing", None, null)))
    // The listing holds just the test loader's name.
    assertEquals(Seq("test"), run(Commands.AvailableModulesCommand, null).asInstanceOf[AvailableModules].modules.toSeq)
  }

  @Test
  def dataFormatsAreDescribedWithTheirOptions(): Unit = {
    val formats = run(Commands.DefinedDataFormatsCommand, null).asInstanceOf[DataFormatsDefinitions].formats
    // Each built-in format, from json to dw, must appear among the descriptions.
    assertTrue(Seq("json", "xml", "csv", "java", "yaml", "text", "dw").forall(id => formats.exists(_.id.contains(id))))
    val csv = formats.find(_.mimeType == "application/csv").get
    // The CSV reader's header option is described with its type as text, "Boolean".
    assertTrue(csv.readerProperties.exists(p => p.name == "header" && p.wtype == "Boolean"))
  }

  @Test
  def typesOfSamplesAreInferred(): Unit = {
    val sample = file("payload", """{"name": "a", "tags": ["x", "y"]}""", "application/json")
    // The JSON sample gives the input type; the XML sample passed as out gives the output type,
    // with the element's text read as String.
    val result = run(Commands.InferWeaveTypesCommand, InferWeaveTypesBody(Array(sample), Some(file("out", "<a>1</a>", "application/xml")))).asInstanceOf[InferWeaveTypesResult]
    assertEquals(Seq(WeaveTypeEntry("payload", "{name: String, tags: Array<String>}")), result.inputTypes.toSeq)
    assertEquals(Some("{a: String}"), result.outputType)
    val implicitTypes = run(Commands.InferImplicitWeaveTypesCommand, InferImplicitWeaveTypesBody(Array(file("vars", "a,b\n1,2\n", "application/csv")))).asInstanceOf[InferImplicitWeaveTypes]
    // CSV cells are typed String even when they hold digits, and the rows form an array of objects
    // keyed by the header.
    assertEquals(Seq(WeaveTypeEntry("vars", "Array<{a: String, b: String}>")), implicitTypes.types.toSeq)
  }

  @Test
  def aRequestsClassPathServesOnlyThatRequest(): Unit = {
    // A temporary folder holding m/Mod.dwl serves as the class path for one request.
    val folder = Files.createTempDirectory("agent-classpath")
    Files.createDirectories(folder.resolve("m"))
    Files.write(folder.resolve("m/Mod.dwl"), "fun g() = 5".getBytes(StandardCharsets.UTF_8))
    // g comes only from the folder and sizeOf from the runtime, so the script needs both the
    // folder and the built-in modules.
    val script = "%dw 2.0\nimport g from m::Mod\noutput application/json\n---\n{g: g(), s: sizeOf([1, 2])}"
    def previewWith(classpath: Array[String]) = run(Commands.RunPreviewCommand, RunPreviewBody(Array(), script, "cp.dwl", 10000, classpath, null, None, unsecured = false))
    previewWith(Array(folder.toString)) match {
      // Whitespace is removed because the output directive doesn't set indent=false.
      case result: SuccessPreviewResult => assertEquals("{\"g\":5,\"s\":2}", new String(result.result, StandardCharsets.UTF_8).replaceAll("\\s", ""))
      case other => fail(s"Unexpected $other")
    }
    // A class path without m/Mod.dwl makes the import fail, showing that the first request's
    // folder didn't stay loaded in the shared executor.
    assertTrue(previewWith(Array(Files.createTempDirectory("other").toString)).isInstanceOf[FailedPreviewResult])
  }

  @Test
  def unknownCommandAnswersAnError(): Unit = {
    // An unknown command answers UnexpectedErrorResponse with the request's own id, 7, and a stack
    // trace naming the command.
    executor.execute(InternalRequest(ClientRequest("7", "NoSuchCommand", null))) match {
      case UnexpectedErrorResponse("7", stacktrace) => assertTrue(stacktrace, stacktrace.contains("Unrecognized command `NoSuchCommand`"))
      case other => fail(s"Unexpected response $other")
    }
  }
}

/*
 * Round-trips content through the readers and writers that DataFormatManager finds by MIME type,
 * for JSON, CSV, YAML, plain text, Java, DataWeave and XML. read sets the reader options and then
 * reads the payload. write drives a target-less writer from startDocument to close and reads its
 * buffered result back as UTF-8. The text test swaps in a settings service with a tiny output
 * buffer, so the writer spills to a file, and then checks that the file is gone.
 */
package org.mule.weave.v2.module.core

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.core.io.service.{CustomWorkingDirectoryService, WorkingDirectoryService}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.helper.AttributeHelper
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.core.json.exception.JsonReaderException
import org.mule.weave.v2.module.pojo.reader.JavaSourceProvider
import org.mule.weave.v2.module.reader.{AutoPersistedOutputStream, SourceProvider}
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.service.{DefaultSettingsService, RuntimeSettings}
import org.mule.weave.v2.parser.location.{LocationCapable, UnknownLocation}

class DataFormatsTest {

  /**
   * Default context, used by read and by write unless a test passes its own.
   */
  implicit val ctx: EvaluationContext = EvaluationContext()

  /**
   * Document start and end take a location; an unknown one is enough here.
   */
  private val here: LocationCapable = new LocationCapable {
    override def location() = UnknownLocation
  }

  /**
   * Option.get throws for a MIME type that no format claims.
   */
  private def read(mimeType: String, content: String, options: (String, Any)*): Value[_] = {
    val format = DataFormatManager.byContentType(mimeType).get
    val reader = format.reader(SourceProvider(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
    options.foreach(o => reader.setOption(UnknownLocation, o._1, o._2))
    // The value is named payload, which also names the source in error locations, as in
    // payload@[3:3] below.
    reader.read("payload")
  }

  /**
   * Writes with no target, as scripts do: the writer's result is read back from memory or its
   * buffer file.
   */
  private def write(mimeType: String, value: Value[_], options: (String, Any)*)(implicit ctx: EvaluationContext): String = {
    // None means no target: the writer keeps its output itself.
    val writer = DataFormatManager.byContentType(mimeType).get.writer(None)
    options.foreach(o => writer.setOption(UnknownLocation, o._1, o._2))
    writer.startDocument(here)
    writer.writeValue(value)
    writer.endDocument(here)
    writer.close()
    // With no target, the result is an AutoPersistedOutputStream. toInputStream reads it back
    // whether it stayed in memory or went to a file.
    val in = writer.result.asInstanceOf[AutoPersistedOutputStream].toInputStream
    // Closing in finally matters for the text test, whose folder must be empty afterwards.
    try new String(in.readAllBytes(), StandardCharsets.UTF_8) finally in.close()
  }

  @Test
  def jsonRoundTrip(): Unit = {
    val json = """{"a": [1, 2.5, -3e2], "b": {"c": "x\"y\n", "d": null, "e": true}}"""
    // -3e2 is written back as -300, and the escaped quote and newline survive unchanged.
    val written = write("application/json", read("application/json", json), "indent" -> false)
    assertEquals("""{"a":[1,2.5,-300],"b":{"c":"x\"y\n","d":null,"e":true}}""", written)
    // skipNullOn everywhere drops the null inside the array. Without indent=false, the output is
    // indented by two spaces.
    assertEquals("{\n  \"a\": [\n    1\n  ]\n}", write("application/json", read("application/json", """{"a":[1, null]}"""), "skipNullOn" -> "everywhere"))
  }

  @Test
  def malformedJsonIsReportedWithLineAndColumn(): Unit = {
    try {
      // The closing brace sits at row 3, column 3, where the array still expected a value.
      read("application/json", "{\n  \"a\": [1,\n  }").evaluate
      fail("the array is not closed")
    } catch {
      case e: JsonReaderException =>
        assertEquals(3, e.location.line)
        assertEquals(3, e.location.column)
        assertTrue(e.getMessage, e.getMessage.contains("Unexpected character '}' at payload@[3:3]"))
    }
  }

  @Test
  def csvRoundTripAndHeaderOption(): Unit = {
    // Fields that hold the separator or quotes are quoted, with backslash-escaped inner quotes,
    // and come back exactly as written.
    val csv = "name;note\nann;\"a;b\"\nbob;\"say \\\"hi\\\"\"\n"
    val rows = read("text/csv", csv, "separator" -> ";")
    assertEquals(csv, write("application/csv", rows, "separator" -> ";"))
    // With header=false on reading, the first row is data and keys are column_0, column_1. a;b
    // stays whole because the separator here is a comma.
    assertEquals("""[{"column_0":"name","column_1":"note"},{"column_0":"ann","column_1":"a;b"}]""",
      write("application/json", read("application/csv", "name,note\nann,a;b\n", "header" -> false), "indent" -> false))
    // With header=false on writing, the header row is dropped. a;b holds no comma, so it goes
    // unquoted, while the quotes in bob's note still force quoting.
    assertEquals("ann,a;b\nbob,\"say \\\"hi\\\"\"\n", write("application/csv", rows, "header" -> false))
  }

  @Test
  def yamlRoundTrip(): Unit = {
    val yaml = "a:\n  b:\n  - 1\n  - x: true\n    y: null\n  c: text\n"
    // Read under application/x-yaml and written under application/yaml, and the text comes back
    // identical, nesting and null included.
    assertEquals(yaml, write("application/yaml", read("application/x-yaml", yaml)))
  }

  @Test
  def textRoundTripAlsoPastTheMemoryBuffer(): Unit = {
    assertEquals("line 1\nline 2", write("text/plain", read("text/plain", "line 1\nline 2")))
    // Setting names are matched on their last dotted part. A maxOutputBufferSize of 4 forces the
    // 100-character output onto a file.
    val smallBuffer = new DefaultSettingsService(new RuntimeSettings {
      override def getProperty(name: String): Option[String] = name.split('.').last match {
        case "maxOutputBufferSize" => Some("4")
        case "deleteSyncMode" => Some("true")
        case _ => None
      }
    })
    val dir = Files.createTempDirectory("weave").toFile
    // Buffer files go under dir, so any leftovers can be listed afterwards.
    val services = Map[Class[_], Any](classOf[WorkingDirectoryService] -> CustomWorkingDirectoryService(dir, smallBuffer))
    val long = "x" * 100
    // Only the write uses the small-buffer context; the read still uses the default one.
    assertEquals(long, write("text/plain", read("text/plain", long))(EvaluationContext(ServiceManager(customService = services, settingsService = Some(smallBuffer)))))
    // The buffer file is deleted once the stream read from it is closed.
    assertEquals(Seq(), dir.list().toSeq)
  }

  @Test
  def javaRoundTrip(): Unit = {
    val map = new java.util.LinkedHashMap[String, Any]()
    map.put("a", java.util.Arrays.asList(1, "two", java.time.LocalDate.of(2024, 1, 2)))
    map.put("b", new java.math.BigDecimal("1.5"))
    map.put("c", null)
    val format = DataFormatManager.byContentType("application/java").get
    // JavaSourceProvider wraps the map object itself rather than bytes.
    val value = format.reader(new JavaSourceProvider(map)).read("payload")
    val writer = format.writer(None)
    // The Java writer is used without startDocument, and its result is a Java object rather than a
    // stream.
    writer.writeValue(value)
    // Map equality compares entry by entry, so the list with its date, the BigDecimal and the null
    // all come back equal.
    assertEquals(map, writer.result)
  }

  @Test
  def dwRoundTrip(): Unit = {
    // Covers an annotated key, a quoted key containing a space, a date literal and an escaped
    // dollar sign in a string.
    val dw = "{\n  a @(id: 1): [1, -2.5, \"x\\$y\"],\n  \"b c\": {\n    d: |2024-01-02|,\n    e: null\n  }\n}"
    val written = write("application/dw", read("application/dw", dw))
    // The only change on writing is that the array is spread one item per line.
    assertEquals(dw.replace("[1, -2.5, \"x\\$y\"]", "[\n    1,\n    -2.5,\n    \"x\\$y\"\n  ]"), written)
    // An empty indent writes everything on one line, and a key that is a plain name goes unquoted.
    assertEquals("{a: [1]}", write("application/dw", read("application/json", "{\"a\": [1]}"), "indent" -> ""))
  }

  @Test
  def xmlRoundTripKeepsAttributesAndNamespaces(): Unit = {
    // A single-quoted declaration, a prefixed root with an attribute, a prefixed child with its
    // own attribute, and an unprefixed child.
    val xml = "<?xml version='1.0' encoding='UTF-8'?>\n<a:root xmlns:a=\"urn:a\" id=\"1\">\n  <a:item b=\"x\">one</a:item>\n  <plain>two</plain>\n</a:root>"
    val value = read("application/xml", xml)
    // The written text equals the input, declaration and namespace declaration included.
    assertEquals(xml, write("text/xml", value))
    val root = value.evaluate.asInstanceOf[ObjectSeq].toSeq().head
    assertEquals(Some("urn:a"), root._1.evaluate.namespace.map(_.uri))
    assertEquals(None, root._2.evaluate.asInstanceOf[ObjectSeq].toSeq().last._1.evaluate.namespace)
    // Attributes hang on the key, not on the value, so they are read through the root's key.
    val id = AttributeHelper.attributes(root._1).get.evaluate.toIterator().next()
    assertEquals(("id", "1"), (id._1.evaluate.name, id._2.evaluate.toString))
    // JSON keeps only local names and text, dropping namespaces and attributes.
    assertEquals("""{"root":{"item":"one","plain":"two"}}""", write("application/json", value, "indent" -> false))
    // A character past the 16-bit range is valid XML: neither dropped nor a reason for base64.
    val emoji = read("application/json", "{\"r\": \"a\uD83D\uDE00b\"}")
    // writeDeclaration=false leaves just the element, and both onInvalidChar settings give the
    // same text.
    assertEquals("<r>a\uD83D\uDE00b</r>", write("application/xml", emoji, "writeDeclaration" -> false, "onInvalidChar" -> "ignore"))
    assertEquals("<r>a\uD83D\uDE00b</r>", write("application/xml", emoji, "writeDeclaration" -> false, "onInvalidChar" -> "base64"))
  }
}

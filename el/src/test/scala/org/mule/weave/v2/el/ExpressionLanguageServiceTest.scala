/*
 * Exercises the expression service end to end, finding it through ServiceLoader as the runtime
 * does. The tests cover evaluation with bindings, functions, cursors, runtime modules and an
 * extension format, then the list of supported formats, and finally metadata typing of
 * expressions. Failure paths are checked through the ExpressionExecutionException message that the
 * failure helper returns.
 */
package org.mule.weave.v2.el

import java.nio.charset.StandardCharsets
import java.util.Optional
import java.util.ServiceLoader

import org.junit.Assert._
import org.junit.Test
import org.mule.metadata.api.model.MetadataFormat
import org.mule.metadata.api.model.ObjectFieldType
import org.mule.metadata.api.model.ObjectType
import org.mule.metadata.api.model.SimpleType
import org.mule.metadata.message.MuleEventMetadataTypeBuilder
import org.mule.metadata.message.el.ExpressionLanguageMetadataTypeResolver
import org.mule.metadata.message.el.ExpressionLanguageMetadataTypeResolver.MessageCallback
import org.mule.runtime.api.config.FeatureFlaggingService
import org.mule.runtime.api.config.MuleRuntimeFeature
import org.mule.runtime.api.el._
import org.mule.runtime.api.message.Message
import org.mule.runtime.api.meta.MuleVersion
import org.mule.runtime.api.metadata.DataType
import org.mule.runtime.api.metadata.MediaType
import org.mule.runtime.api.metadata.TypedValue
import org.mule.runtime.api.service.ServiceProvider
import org.mule.runtime.api.streaming.`object`.CursorIterator
import org.mule.runtime.api.streaming.`object`.CursorIteratorProvider
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider

import scala.collection.JavaConverters._

/**
  * The service as the integration runtime uses it: its providers found through the service loader.
  */
class ExpressionLanguageServiceTest {

  /**
   * Each provider's definition is keyed by its service class; if two providers share a class, the
   * later one wins in toMap.
   */
  private val services: Map[Class[_], AnyRef] = ServiceLoader.load(classOf[ServiceProvider]).asScala
    .map(_.getServiceDefinition()).map(d => d.getServiceClass() -> d.getService()).toMap

  /**
   * Lazy, so the language is built only when a test first evaluates; the feature service reports
   * every feature as enabled.
   */
  private lazy val language: ExpressionLanguage = {
    val factory = services(classOf[DefaultExpressionLanguageFactoryService]).asInstanceOf[DefaultExpressionLanguageFactoryService]
    val features = new FeatureFlaggingService {
      override def isEnabled(feature: MuleRuntimeFeature): Boolean = true
    }
    factory.create(new ExpressionLanguageConfiguration("test", StandardCharsets.UTF_8, Optional.of(new MuleVersion("4.4.0")), features))
  }

  private val javaType = MediaType.create("application", "java")

  /**
   * The data type is built from the value's class and then given the media type that decides how
   * the value is read.
   */
  private def typed(value: AnyRef, mediaType: MediaType): TypedValue[AnyRef] = new TypedValue(value, DataType.builder.fromObject(value).mediaType(mediaType).build())

  private def text(result: TypedValue[_]): String = result.getValue match {
    // Stream results are decoded with the result's charset, which evaluate sets whenever it
    // returns written bytes as a stream.
    case provider: CursorStreamProvider => new String(provider.openCursor().readAllBytes(), result.getDataType.getMediaType.getCharset.get())
    case other => String.valueOf(other)
  }

  /**
   * Returns the error message, or fails the test when evaluation succeeds; the AssertionError
   * isn't an ExpressionExecutionException, so the catch lets it through.
   */
  private def failure(expression: String, bindings: BindingContext): String = {
    try {
      language.evaluate(expression, bindings)
      throw new AssertionError("no failure")
    } catch {
      case e: ExpressionExecutionException => e.getMessage
    }
  }

  @Test
  def evaluatesWithBindingsAndFunctions(): Unit = {
    val variables = new java.util.HashMap[String, TypedValue[_]]()
    variables.put("factor", typed(Integer.valueOf(2), javaType))
    // Parameters arrive in declaration order, so greet("Ann") gets name Ann and greeting defaulted
    // to Hello, giving "Hello Ann".
    val greet = new ExpressionFunction {
      override def call(parameters: Array[AnyRef], context: BindingContext): AnyRef = s"${parameters(1)} ${parameters(0)}"

      override def parameters(): java.util.List[FunctionParameter] = java.util.Arrays.asList(
        new FunctionParameter("name", DataType.fromType(classOf[String])),
        new FunctionParameter("greeting", DataType.fromType(classOf[String]), new DefaultValueResolver {
          override def getDefaultValue(context: BindingContext): AnyRef = "Hello"
        }))
    }
    // The JSON text is read as JSON because of its media type, the map of typed values becomes an
    // object and the function becomes a callable value.
    val bindings = BindingContext.builder()
      .addBinding("payload", typed("""{"items":[{"n":1},{"n":2}]}""", MediaType.parse("application/json")))
      .addBinding("variables", typed(variables, javaType))
      .addBinding("greet", typed(greet, javaType))
      .build()

    // Items n = 1 and n = 2 times factor 2 give [2,4]; indent=false keeps the result on one line.
    val json = language.evaluate("output application/json indent=false\n---\npayload.items map ($.n * variables.factor)", bindings)
    assertEquals("[2,4]", text(json))
    assertEquals("application/json", json.getDataType.getMediaType.getPrimaryType + "/" + json.getDataType.getMediaType.getSubType)
    // Without `output`, the Java bindings it reads make it Java.
    assertEquals("Hello Ann", language.evaluate("greet(\"Ann\")", bindings).getValue)
    assertEquals(Integer.valueOf(2), language.evaluate("variables.factor", bindings).getValue)
    // Bindings of different media types and no `output`: no format to write in.
    assertTrue(failure("[payload.items, variables.factor]", bindings).contains("Unable to infer the output type"))
    // The first argument is only the message shown if the match fails; the expected text quotes
    // the script and a line and column position.
    assertTrue(failure("payload.", bindings), failure("payload.", bindings).matches("(?s)Script 'payload. ' has errors: .* at 1 : 9"))
  }

  @Test
  def readsStreamsAndModulesOfTheRuntime(): Unit = {
    // Every cursor opened yields 1, 2 and 3 afresh, so each evaluation starts from the first item.
    val cursorProvider = new CursorIteratorProvider {
      override def openCursor(): CursorIterator[_] = new CursorIterator[Integer] {
        private val items = Iterator(1, 2, 3).map(Integer.valueOf)

        override def hasNext: Boolean = items.hasNext

        override def next(): Integer = items.next()

        override def close(): Unit = {}
      }
    }
    val module = new ExpressionModule {
      override def getNamespace(): String = "app::U"

      // `missing` is listed but its lookup is empty, so the generated module still declares it and
      // the failure comes only when it is read.
      override def identifiers(): java.util.Collection[String] = java.util.Arrays.asList("version", "missing")

      override def lookup(identifier: String): Optional[TypedValue[_]] = {
        if (identifier == "version") Optional.of(typed("1.2", javaType)) else Optional.empty()
      }
    }
    // The message is bound as a Java value, so its attributes are read as a property of that
    // object.
    val message = new Message("""{"a": 1}""", "attributes")
    val bindings = BindingContext.builder().addBinding("items", typed(cursorProvider, javaType)).addModule(module)
      .addBinding("message", typed(message, javaType)).addBinding("text", typed("x\ny", MediaType.parse("text/x-lines"))).build()
    // Items 1, 2 and 3 each plus one give [2,3,4].
    assertEquals("[2,3,4]", text(language.evaluate("output application/json indent=false\n---\nitems map $ + 1", bindings)))
    assertEquals("1.2", language.evaluate("import version from app::U\n---\nversion", bindings).getValue)
    // import * declares every valid identifier, and reading `missing` reaches
    // BindingNotFoundException, whose message survives the wrapping.
    assertTrue(failure("import * from app::U\n---\nmissing", bindings).contains("Invalid binding name missing"))
    assertEquals("attributes", language.evaluate("message.attributes", bindings).getValue)
    // A format written in the language (META-INF/dw-extensions.dwl of the test resources) reads and writes.
    assertEquals("y\nx", text(language.evaluate("output text/x-lines\n---\n[text[1], text[0]]", bindings)))
  }

  @Test
  def listsFormatsAndTypesExpressions(): Unit = {
    // The capabilities service is taken from the same service-loader map the runtime would use.
    val formats = services(classOf[ExpressionLanguageCapabilitiesService]).asInstanceOf[ExpressionLanguageCapabilitiesService].getSupportedDataFormats().asScala
    val json = formats.find(_.getSupportedMimeTypes.contains("application/json")).get
    assertTrue(json.getWriterOptions.asScala.exists(_.getName == "indent"))
    // The format written in the language (META-INF/dw-extensions.dwl of the test resources) is listed too.
    assertTrue(formats.exists(_.getSupportedMimeTypes.contains("text/x-lines")))

    // The first metadata resolver the service loader finds is the one tested.
    val resolver = ServiceLoader.load(classOf[ExpressionLanguageMetadataTypeResolver]).iterator().next()
    val errors = new java.util.ArrayList[String]()
    val callback = new MessageCallback {
      override def warning(message: String): Unit = {}

      override def error(message: String): Unit = errors.add(message)
    }
    val number = new SimpleType(MetadataFormat.JAVA, "Number")
    val event = new MuleEventMetadataTypeBuilder().addVariable("factor", number)
    // The payload is an object with a required String field `name`; the variable `factor` is a
    // Number.
    event.message().payload(new ObjectType(MetadataFormat.JAVA, java.util.Arrays.asList(new ObjectFieldType("name", new SimpleType(MetadataFormat.JAVA, "String"), true))))
    assertEquals("Number", resolver.getOutputType(event.build(), "variables.factor", callback).toString)
    // Multiplying a Number by a literal keeps the type Number.
    assertEquals("Number", resolver.getOutputType(event.build(), "variables.factor * 3", callback).toString)
    val name = resolver.getOutputType(event.build(), "output application/json\n---\npayload.name", callback)
    assertEquals("String", name.toString)
    // The output directive sets the result's metadata format to json while the field's type stays
    // String.
    assertEquals("json", name.getMetadataFormat().getId())
    assertTrue(errors.isEmpty)

    val input = new MuleEventMetadataTypeBuilder()
    // Reading variables.total to produce a Number makes the resolver declare a total variable of
    // that type in the input builder.
    resolver.getInputType("variables.total", number, input, callback)
    assertEquals("{total: Number}", input.build().getVariables().toString)
  }
}

/*
 * Infers the DataWeave type of sample data for a four-argument function. call coerces the content,
 * content type and options, and toWeaveScript turns the sample into DataWeave source. Content in
 * any format other than DataWeave goes through that format's reader, with each option set on it,
 * and is written back out by the DataWeave writer. The script is then parsed through the
 * type-check phase with the shared dependencyParser, and WeaveTypeEmitter prints the inferred type
 * of its root node. Any exception along the way, such as an unknown content type, makes the
 * function return null.
 */
package org.mule.weave.v2.module.playground.functions

import java.io.ByteArrayOutputStream

import org.mule.weave.v2.core.exception.UnknownContentTypeException
import org.mule.weave.v2.interpreted.module.WeaveDataFormat
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.types.{ObjectType, StringType}
import org.mule.weave.v2.model.values.{Function4Value, FunctionParameter, NullValue, StringValue, Value, WeaveFunction4}
import org.mule.weave.v2.module.reader.StringSourceProvider
import org.mule.weave.v2.module.{DataFormatManager, MimeType}
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.phase.{ModuleParserManager, TypeCheckingResult}
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResourceFactory}
import org.mule.weave.v2.utils.WeaveTypeEmitter

class WeaveTypeOfFunction extends WeaveFunction4 {

  override def call(context: EvaluationContext, contentValue: Value[_], contentTypeValue: Value[_], encodingValue: Value[_], optionsValue: Value[_]): Value[_] = {
    implicit val ctx: EvaluationContext = context
    try {
      val sampleData = StringType.coerce(contentValue).evaluate.toString
      val contentType = StringType.coerce(contentTypeValue).evaluate.toString
      val encoding = StringType.coerce(encodingValue).evaluate.toString
      val options = ObjectType.coerce(optionsValue).evaluate
      val weaveScript = toWeaveScript(sampleData, contentType, options)
      val weaveResource = WeaveResourceFactory.fromContent(weaveScript)
      val parsingContext = ParsingContextFactory.createParsingContext(dependencyParser)
      val phaseResult = MappingParser.parse(MappingParser.typeCheckPhase, weaveResource, parsingContext)
      val result = phaseResult.getResult()
      val typeGraph = result.typeGraph
      // Looks up the root AST node in the type graph. If the node is absent, .get throws and the
      // catch below returns null; a node with no inferred type returns null directly.
      val maybeType = typeGraph.findNode(result.astNode).get.resultType
      maybeType match {
        case Some(t) => StringValue(WeaveTypeEmitter.toString(t))
        case None => NullValue
      }
    } catch {
      case e: Exception =>
        NullValue
    }
  }

  def toWeaveScript(sampleData: String, contentType: String, options: ObjectSeq)
                   (implicit ctx: EvaluationContext): String = {
    val mimeType = MimeType.fromSimpleString(contentType)
    // DataWeave content is used as is; any other format is read and written back as DataWeave
    if (WeaveDataFormat.acceptsMimeType(mimeType)) {
      sampleData
    } else {
      val maybeFormat = DataFormatManager.byContentType(mimeType)
      val format = maybeFormat.getOrElse(throw new UnknownContentTypeException(UnknownLocation, contentType))
      val reader = format.reader(new StringSourceProvider(sampleData))
      // Option keys are evaluated as qualified names, and only their local name is passed to the
      // reader, with UnknownLocation.
      options.toSeq.foreach(kvp => {
        val optionName = kvp._1.evaluate.asInstanceOf[QualifiedName].name
        val optionValue = kvp._2.evaluate
        reader.setOption(UnknownLocation, optionName, optionValue)
      })
      // Reads the sample under the name "content"; the DataWeave output is then flushed and
      // decoded as UTF-8 to form the script.
      val sampleDataValue = reader.read("content")
      val os = new ByteArrayOutputStream()
      val writer = WeaveDataFormat.writer(Some(os))
      writer.writeValue(sampleDataValue)
      writer.flush()
      new String(os.toByteArray, "UTF-8")
    }
  }

  /**
   * Created once per instance and shared by the parsing context of every call.
   */
  val dependencyParser: ModuleParserManager = ParsingContextFactory.createDefaultModuleParserManager(Nil)
}

object WeaveTypeOfFunction {
  def apply(): Function4Value = Function4Value(new WeaveTypeOfFunction,
    FunctionParameter("content", StringType),
    FunctionParameter("contentType", StringType),
    FunctionParameter("encoding", StringType),
    FunctionParameter("options", ObjectType)
  )
}

/*
 * Compiles and runs a script on demand, feeding it named inputs and returning its output or an
 * error as an object. call coerces the script and each input entry to text, declares every input
 * name to a fresh parsing context, and compiles. On compile errors it returns their messages;
 * otherwise it builds one reader per input from the input's content and mime type, executes under
 * a separate evaluation context, and returns the written text and mime type. Any exception along
 * the way becomes an errorMessage object.
 */
package org.mule.weave.v2.module.playground.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, QualifiedName}
import org.mule.weave.v2.model.types.{ObjectType, StringType}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.{ExecutableWeaveHelper, WeaveCompiler}
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResourceFactory}

/**
 * Runs a script on the inputs given as `{name: {content, mimeType}}` and returns what it writes as text
 * with its mime type, or an errorMessage when it doesn't compile or fails while running.
 */
class ExecFunction extends WeaveFunction2 {

  override def call(ctx: EvaluationContext, scriptValue: Value[_], inputsValue: Value[_]): Value[_] = {
    implicit val context: EvaluationContext = ctx
    try {
      // A non-string script fails the coercion and ends in the catch below.
      val script = StringType.coerce(scriptValue).evaluate.toString
      val inputs = ObjectType.coerce(inputsValue).evaluate.toSeq().map(kvp => {
        val input = ObjectType.coerce(kvp._2).evaluate
        val content = StringType.coerce(input.selectValue(KeyValue("content"))).evaluate.toString
        val mimeType = StringType.coerce(input.selectValue(KeyValue("mimeType"))).evaluate.toString
        (kvp._1.evaluate.asInstanceOf[QualifiedName].name, content, mimeType)
      })
      val parsingContext = ParsingContextFactory.createParsingContext(NameIdentifier("Playground-exec.dwl"))
      // Each input name is declared to the parser, without a type, before compiling, so the
      // script's references to it resolve.
      inputs.foreach(input => parsingContext.addImplicitInput(input._1, None))
      val result = WeaveCompiler.compile(WeaveResourceFactory.fromContent(script), parsingContext)
      if (result.hasErrors()) {
        errorMessage(result.errorMessages.map(message => s"${message._2.message} {${message._1.startPosition.line}:${message._1.startPosition.column}}").mkString("\n"))
      } else {
        // The script gets a context of its own, closed once it has written, so the caller's stays open;
        // it shares the caller's services (logging, privileges).
        val execContext = EvaluationContext(ctx.serviceManager)
        val executable = result.getResult().executable
        val readers = inputs.map(input => {
          // The data format is looked up from the input's mime type, and the reader reads the
          // content string through a SourceProvider.
          input._1 -> ExecutableWeaveHelper.reader(executable, input._1, SourceProvider(input._2), ExecutableWeaveHelper.dataFormat(input._3, UnknownLocationCapable)(execContext))(execContext)
        }).toMap
        val written = executable.execute(readers, ctx = execContext)
        ObjectValue(Seq(
          KeyValuePair(KeyValue("result"), StringValue(written.getContentAsString)),
          KeyValuePair(KeyValue("mimeType"), StringValue(written.mimeType))
        ))
      }
    } catch {
      // A missing content or mimeType field fails its coercion and lands here; String.valueOf
      // turns a null message into the text "null".
      case e: Exception => errorMessage(String.valueOf(e.getMessage))
    }
  }

  private def errorMessage(message: String): Value[_] = {
    ObjectValue(Seq(KeyValuePair(KeyValue("errorMessage"), StringValue(message))))
  }
}

object ExecFunction {
  def apply(): Function2Value = {
    // Declares the two parameters: the script as a String and the inputs as an Object.
    Function2Value(new ExecFunction, FunctionParameter("script", StringType), FunctionParameter("inputs", ObjectType))
  }
}

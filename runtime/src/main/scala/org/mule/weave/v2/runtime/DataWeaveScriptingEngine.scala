package org.mule.weave.v2.runtime

import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.module.pojo.reader.JavaSourceProvider
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceFactory

import scala.collection.mutable

/**
  * The inputs of a script run by a host: each value with the mime type to read it in. A file or stream is
  * read in that format; with `application/java` the object itself is handed in.
  */
class ScriptingBindings {

  private val bindings = mutable.LinkedHashMap[String, (Any, String)]()

  def addBinding(name: String, value: Any, mimeType: String): ScriptingBindings = {
    bindings.put(name, (value, mimeType))
    this
  }

  def bindingNames(): Array[String] = bindings.keys.toArray

  def readers()(implicit ctx: EvaluationContext): Map[String, Reader] = bindings.map({ case (name, (value, mime)) =>
    val format = ExecutableWeaveHelper.dataFormat(mime, org.mule.weave.v2.model.capabilities.UnknownLocationCapable)
    val source = value match {
      case file: File => SourceProvider(file, StandardCharsets.UTF_8)
      case stream: InputStream => SourceProvider(stream, StandardCharsets.UTF_8)
      case text: String if format.name() != "java" => SourceProvider(text)
      case other => new JavaSourceProvider(other)
    }
    name -> format.reader(source)
  }).toMap
}

/**
  * A script of a host, run with its bindings as inputs. It is compiled when first run with a set of binding
  * names (with the inputs named at compile time), so that every binding resolves; compile errors are thrown then.
  */
class DataWeaveScript(resource: WeaveResource, inputs: Seq[String]) {

  private val compiled = mutable.HashMap[Set[String], ExecutableWeave[DocumentNode]]()

  private def executable(names: Set[String]): ExecutableWeave[DocumentNode] = synchronized {
    compiled.getOrElseUpdate(names, {
      val context = ParsingContextFactory.createParsingContext(NameIdentifier(Option(resource.url()).filter(_.nonEmpty).getOrElse("anonymous")))
      names.foreach(context.addImplicitInput(_, None))
      val result = WeaveCompiler.compile(resource, context)
      if (result.hasErrors()) {
        throw new IllegalArgumentException(result.errorMessages.map(m => m._2.message + "\n" + m._1.locationString()).mkString("\n"))
      }
      result.getResult().executable
    })
  }

  def write(bindings: ScriptingBindings): DataWeaveResult = write(bindings, ServiceManager(), None)

  /**
    * Writes into target (a File or an OutputStream) when given, else into memory; the script's `output`
    * directive, else `application/dw`, tells the format.
    */
  def write(bindings: ScriptingBindings, serviceManager: ServiceManager, target: Option[_]): DataWeaveResult = {
    val ctx = EvaluationContext(serviceManager)
    val run = executable(inputs.toSet ++ bindings.bindingNames())
    run.execute(bindings.readers()(ctx), target = target, ctx = ctx)
  }
}

class DataWeaveScriptingEngine {

  def compile(script: String, inputs: Array[String]): DataWeaveScript = new DataWeaveScript(WeaveResourceFactory.fromContent(script), inputs)

  def compile(url: URL, inputs: Array[String]): DataWeaveScript = {
    new DataWeaveScript(WeaveResourceFactory.fromUrl(url), inputs)
  }

  /**
    * The script `a/b/Name.dwl` of the class path, for `a::b::Name`.
    */
  def compile(nameIdentifier: NameIdentifier): DataWeaveScript = {
    val resource = ClassLoaderWeaveResourceResolver().resolve(nameIdentifier).getOrElse(throw new IllegalArgumentException(s"Unable to find script `$nameIdentifier`"))
    new DataWeaveScript(resource, Seq())
  }
}

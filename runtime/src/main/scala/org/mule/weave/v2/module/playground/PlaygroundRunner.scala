/*
 * Compiles a DataWeave script loaded from the classpath, prints its errors and warnings with line
 * and column, and, when compilation succeeds, runs it on the files in inputs and writes the bytes
 * to output, once, during object initialization.
 */
package org.mule.weave.v2.module.playground

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.{ExecutableWeaveHelper, WeaveCompiler}
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResourceFactory}

object PlaygroundRunner extends App {

  def main(): Unit = {
    val ctx: EvaluationContext = EvaluationContext()
    val path: String = "dw/playground/Playground-mapping.dwl"
    val inputStream = getClass.getClassLoader.getResourceAsStream(path)
    val result = WeaveCompiler.compile(WeaveResourceFactory.fromInputStream(path, inputStream), ParsingContextFactory.createParsingContext(NameIdentifier("Playground-mapping.dwl")))
    result.errorMessages.foreach(message => {
      println(s"[Error] ${message._2.message}. {${message._1.startPosition.line}:${message._1.startPosition.column}}:\n${message._1.locationString}")
    })

    result.warningMessages.foreach(message => {
      println(s"[Warning] ${message._2.message}. {${message._1.startPosition.line}:${message._1.startPosition.column}}:\n${message._1.locationString}")
    })
    // An empty result with no errors takes the else branch and prints "0 Errors".
    if (!result.hasErrors && !result.isEmpty) {
      val executable = result.getResult.executable
      executable.closeAfterExecution(false)
      val newCtx = EvaluationContext()

      // inputs becomes a name-to-file map, so a repeated name keeps only its last file.
      val readers = ExecutableWeaveHelper.buildReaders(executable, inputs.toMap, newCtx)
      output.write(executable.execute(readers, ctx = newCtx).getBytes)
      output.flush()
    } else {
      println(s"${result.errorMessages.size} Errors where found.")
    }
  }

  /**
   * Both fields sit above the main() call, so they are set before main reads them.
   */
  var output: java.io.OutputStream = System.out
  var inputs: Seq[(String, java.io.File)] = Seq()

  main()
}

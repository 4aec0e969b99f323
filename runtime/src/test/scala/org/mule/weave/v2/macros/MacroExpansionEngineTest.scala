/*
 * Checks MacroExpansionEngine on a module parsed from text. An annotated function comes back with
 * its annotation replaced by the ones that the named expansion module produces. An expansion
 * module that can't be found raises a WeaveRuntimeException naming its path. The engine resolves
 * expansion modules through the class loader, so the paths given to expand point into the test
 * resources.
 */
package org.mule.weave.v2.macros

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.macros.api.MacroExpansionEngine
import org.mule.weave.v2.parser.ast.annotation.AnnotationArgumentNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationArgumentsNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.header.directives.FunctionDirectiveNode
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory

class MacroExpansionEngineTest {

  /**
   * Built once per test instance. Its resolver loads expansion modules from the class path.
   */
  private val engine = MacroExpansionEngine.builder().withWeaveResourceResolver(ClassLoaderWeaveResourceResolver()).build()

  /**
   * Pre-compiles the text as module base::Api and fails the test on any compile error, so expand
   * always gets a valid tree.
   */
  private def module(content: String): ModuleNode = {
    val result = WeaveCompiler.preCompileModule(WeaveResourceFactory.fromContent(content), ParsingContextFactory.createParsingContext(NameIdentifier("base::Api")))
    assertEquals(Seq(), result.errorMessages.map(_._2.message))
    result.getResult().astNode
  }

  @Test
  def replacesTheAnnotationByWhatItsExpansionReturns(): Unit = {
    val expanded = engine.expand(module("%dw 2.0\n@Endpoint(path = \"/users\")\nfun users() = []"), "/macros/Expansions.dwl")
    val function = expanded.elements.collectFirst({ case f: FunctionDirectiveNode => f }).get
    assertEquals("users", function.variable.name)
    // @Endpoint(path) becomes two annotations: Get with an empty argument list, and Path whose
    // value argument is the path string, still marked as double-quoted.
    assertEquals(Seq(
      AnnotationNode(NameIdentifier("Get"), Some(AnnotationArgumentsNode(Seq()))),
      AnnotationNode(NameIdentifier("Path"), Some(AnnotationArgumentsNode(Seq(AnnotationArgumentNode(NameIdentifier("value"), StringNode("/users", Some('"')))))))
    ), function.codeAnnotations)
  }

  @Test
  def failsWhenTheExpansionModuleIsMissing(): Unit = {
    try {
      // The module has no annotation at all, yet the missing expansion module is still reported.
      engine.expand(module("%dw 2.0\nfun users() = []"), "/macros/Missing.dwl")
      fail("expected an error")
    } catch {
      case e: WeaveRuntimeException => assertTrue(e.getMessage, e.getMessage.contains("/macros/Missing.dwl"))
    }
  }
}

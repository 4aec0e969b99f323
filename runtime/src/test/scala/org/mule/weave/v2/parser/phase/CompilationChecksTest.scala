/*
 * Parses scripts up to the scope phase with a parsing context that each test configures, then
 * compares the error messages: a version header above the language level is an error, and skipping
 * verification hides the unresolved-name error.
 */
package org.mule.weave.v2.parser.phase

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.parser.MappingParser
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResourceFactory
import org.mule.weave.v2.versioncheck.SVersion

class CompilationChecksTest {

  private def errors(script: String, configure: ParsingContext => Unit): Seq[String] = {
    val context = ParsingContextFactory.createParsingContext(NameIdentifier("test"))
    // The context is configured before the parse, so the settings apply to it.
    configure(context)
    MappingParser.parse(MappingParser.scopePhase, WeaveResourceFactory.fromContent(script), context).errorMessages.map(_._2.message)
  }

  @Test
  def versionAboveTheLanguageLevelIsAnError(): Unit = {
    val level: ParsingContext => Unit = _.languageLevel = SVersion.fromString("2.4")
    // The message prints the level as 2.4.0 but keeps the header's 2.5 as written.
    assertEquals(Seq("The version `2.5` is above the language level `2.4.0`."), errors("%dw 2.5\n---\n1", level))
    assertEquals(Seq(), errors("%dw 2.4\n---\n1", level))
  }

  @Test
  def skipVerificationReportsNoResolutionError(): Unit = {
    assertEquals(1, errors("%dw 2.0\n---\nnotDeclared", _ => ()).size)
    assertEquals(Seq(), errors("%dw 2.0\n---\nnotDeclared", _.skipVerification = true))
  }
}

/*
 * Parses a script header into a list of directive nodes (version, namespace, var, type, function,
 * output, input), each stamped with its source position. Each node rule pushes the start position,
 * parses its parts, builds the node through one of the factory function vals, and then injects the
 * position into it. The trait relies on the mixed-in grammar traits and must be part of a
 * parboiled2 Parser. The mime and optionName rules share the sb buffer and clear it before filling
 * it.
 */
package org.mule.weave.v1.grammar

import org.mule.weave.v1.grammar.structure.{Array, Object}
import org.mule.weave.v1.parser.ast.ValueNode
import org.mule.weave.v1.parser.ast.header.directives._
import org.mule.weave.v1.parser.ast.structure.{FunctionNode, StringNode}
import org.mule.weave.v1.parser.ast.variables.NameSlot
import org.parboiled2.{CharPredicate, Parser, Rule1}

trait Directives extends PositionTracking with Tokens with IntegerLiteral with Namespaces with Literals with Variables with Functions with Object with Array {
  this: Parser =>

  val createMimeNode: String => ContentType = ContentType(_)
  val createVersionDirective: (VersionMajor, VersionMinor) => VersionDirective = VersionDirective(_, _)
  val createOutputDirective: (ContentType, Option[Seq[DirectiveOption]]) => OutputDirective = OutputDirective(_, _)
  val createInputDirective: (NameSlot, ContentType, Option[Seq[DirectiveOption]]) => InputDirective = InputDirective(_, _, _)
  val createVarDirective: (NameSlot, ValueNode) => VarDirective = VarDirective(_, _)
  val createTypeDirective : (NameSlot, ValueNode) => TypeDirective = TypeDirective(_, _)
  val createFunctionDirective : (NameSlot, FunctionNode) => FunctionDirective = FunctionDirective(_, _)
  val createOptionNode: (StringNode, ValueNode) => DirectiveOption = DirectiveOption(_, _)

  //------- Header
  def directives: Rule1[Seq[Directive]] = rule {
    // At least one directive is required, so an empty header fails here; directives are split by a
    // line end plus any following whitespace.
    oneOrMore(directive).separatedBy(eol ~ ws)
  }

  private def directive: Rule1[Directive] = rule {
    // Once directiveStart matches, the cut stops enclosing rules from backtracking past it, so a
    // bad directive body fails the whole parse. wsnoeol eats trailing blanks but leaves the line
    // end for the separator in directives.
    directiveStart ~!~ (versionDirective | namespaceDirective | varDirective | typeDirective | functionDirective | outputDirective | inputDirective) ~ wsnoeol
  }

  def versionMajor: Rule1[VersionMajor] = rule {
    // atomic makes an error report the whole integer rather than a single digit; the digits are
    // kept as text in the node.
    atomic(pushPosition ~ capture(integer) ~> createVersionMajorNode ~ injectPosition)
  }

  val createVersionMajorNode : String => VersionMajor = n => VersionMajor(n)

  def versionMinor: Rule1[VersionMinor] = rule {
    atomic(pushPosition ~ capture(integer) ~> createVersionMinorNode ~ injectPosition)
  }

  val createVersionMinorNode : String => VersionMinor = n => VersionMinor(n)

  def versionDirective: Rule1[VersionDirective] = namedRule("%dw") {
    // For "1.0" after the name, versionMajor captures "1", the dot is matched, and versionMinor
    // captures "0".
    pushPosition ~ (versionDirectiveName ~!~ fws) ~ (versionMajor ~!~ ch('.') ~!~ versionMinor) ~> createVersionDirective ~ injectPosition
  }

  def outputDirective: Rule1[OutputDirective] = namedRule("%output") {
    // Options are optional and need whitespace before them; when absent the node gets None.
    pushPosition ~ (outputDirectiveName ~!~ fws) ~ contentType ~ optional(fws ~ options) ~> createOutputDirective ~ injectPosition
  }

  def typeDirective: Rule1[TypeDirective] = namedRule("%type") {
      // Because of the cut after the assignment, anything other than a type literal after it fails
      // the parse.
      pushPosition ~ (typeDirectiveName ~!~ fws ~ typeDeclaration ~ ws ~ assignment ~!~ ws) ~ typeLiteral ~> createTypeDirective ~ injectPosition
  }

  def inputDirective: Rule1[InputDirective] = namedRule("%input") {
    pushPosition ~ (inputDirectiveName ~!~ fws) ~ variableDeclaration ~ fws ~ contentType ~ optional(fws ~ options) ~> createInputDirective  ~ injectPosition
  }

  def varDirective: Rule1[VarDirective] = namedRule("%var") {
    pushPosition ~ (varDirectiveName ~!~ fws ~ variableDeclaration ~ ws ~ assignment ~!~ ws) ~ expr ~> createVarDirective ~ injectPosition
  }

  def functionDirective : Rule1[FunctionDirective] = namedRule("%function") {
    // Unlike var and type, no assignment is parsed; the function literal follows the name
    // directly.
    pushPosition ~ (functionDirectiveName ~!~ fws ~ variableDeclaration ~!~ ws) ~ functionLiteral ~> createFunctionDirective ~ injectPosition
  }

  def options: Rule1[Seq[DirectiveOption]] = rule {
    oneOrMore(option).separatedBy(arraySep)
  }

  def option: Rule1[DirectiveOption] = rule {
    pushPosition ~ (optionName ~!~  ws ~ assignment ~ ws ~!~ literal) ~> createOptionNode ~ injectPosition
  }

  def optionName: Rule1[StringNode] = rule {
    // Only letters and digits count, so a name like "indent" matches whole while a hyphen or dot
    // ends it.
    pushPosition ~ atomic(clearSB ~ CharPredicate.AlphaNum ~ appendSB ~ zeroOrMore((CharPredicate.AlphaNum) ~ appendSB) ~ push(sb.toString.trim)) ~> createStringNode ~ injectPosition
  }

  private def contentType: Rule1[ContentType] = rule {
    pushPosition ~ mime ~> createMimeNode ~ injectPosition
  }

  private def mime: Rule1[String] = rule {
    // "application/json" is built character by character; "text/x-csv" takes the hyphen branch,
    // and a bare "json" matches without the subtype part.
    atomic(clearSB ~ oneOrMore(CharPredicate.AlphaNum ~ appendSB) ~ optional('/' ~ appendSB ~
      oneOrMore(CharPredicate.AlphaNum ~ appendSB) ~ zeroOrMore(('-' | '+') ~ appendSB ~ oneOrMore(CharPredicate.AlphaNum ~ appendSB))) ~ push(sb.toString.trim))
  }

}

/*
 * Checks MappingParser on DataWeave source. parse runs only the parsing phase and requires no
 * errors, and nodes flattens a tree parent first. One test parses a script with nearly every
 * construct. It asserts that each expected node class and binary operator id appears, that
 * precedence and the implicit $ lambda have the right shape, and that locations are right. The
 * others check a syntax error's message and position, and the scope phase with a custom module
 * loader. That phase resolves imports, reports undeclared, broken and unresolved names, and hands
 * annotated nodes to a registered processor.
 */
package org.mule.weave.v2.parser

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.grammar._
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNodeHelper
import org.mule.weave.v2.parser.ast.conditional.IfNode
import org.mule.weave.v2.parser.ast.functions._
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.operators.TernaryOpNode
import org.mule.weave.v2.parser.ast.operators.UnaryOpNode
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.selectors._
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.types._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.parser.phase.AnnotationProcessor
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ModuleParsingPhasesManager
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.scope.AstNavigator
import org.mule.weave.v2.scope.ScopesNavigator
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceFactory

class ParserTest {

  /**
   * Pre-order: the node itself, then each child's subtree in order. Recursion depth follows tree
   * depth.
   */
  private def nodes(node: AstNode): Seq[AstNode] = node +: node.children().flatMap(nodes)

  private def parse(script: String): DocumentNode = {
    // Parsing phase only, with no scope checks, so the script's undeclared names such as a, b and
    // x are not errors.
    val result = MappingParser.parse(MappingParser.parsingPhase, WeaveResourceFactory.fromContent(script), ParsingContextFactory.createParsingContext(NameIdentifier("test")))
    // Compared as a sequence, so a failure prints the messages.
    assertEquals(Seq(), result.errorMessages.map(_._2.message))
    result.getResult().astNode
  }

  @Test
  def parsesEveryConstruct(): Unit = {
    // The header holds the directives. The body holds literals, dynamic and conditional keys,
    // selectors, operators, if, match patterns, do, lambdas, infix calls and comments, one per
    // class checked below.
    val script =
      """%dw 2.0
        |output application/json indent=false
        |input payload application/json
        |import upper, lower as low from dw::core::Strings
        |import dw::core::Arrays
        |import * from dw::core::Objects
        |ns ns0 http://example.com/a
        |type User = {name: String, age?: Number} | Null
        |@Cached(size = 10)
        |var limit: Number = 10
        |fun greet(who: String, times: Number = 1): String = "Hello $who, $(upper(who))!" ++ 'x\n' ++ `raw`
        |---
        |{
        |  a: 1.5e3, b: true, c: null, d: |2020-01-01|, e: |12:00:00Z|, f: |P1D|, g: /a\/b+/,
        |  (payload.key): -limit,
        |  (z: 1) if limit > 3,
        |  ns0#tag @(id: 1, (x: 2) if true): payload..item,
        |  sel: [payload.*items, payload[0], payload[1 to -1], payload.@id, payload.@, payload."quoted key", payload[?($.a > 1)], payload.a?, payload.a!, payload.ns0#b],
        |  ops: [1 + 2 * 3 - 4 / 2, a == b, a != b, 1 > 2, 1 >= 2, 1 < 2, 1 <= 2, "a" ~= "a", true and false or not false, !true, [1] ++ [2], [1, 2] -- [1], x default 1, 1 as String, 1 is Number],
        |  cond: if (limit > 1) "big" else if (limit == 0) "zero" else "small",
        |  m: payload match {
        |    case "a" -> 1
        |    case x if x == 2 -> 2
        |    case is String -> 3
        |    case matches /\d+/ -> 4
        |    case s matches /(a)(b)/ -> s[1]
        |    else -> 5
        |  },
        |  blk: do { var y = 1 --- y + 1 },
        |  fns: [((a, b) -> a + b)(1, 2), ((a = 1) -> a)(), [1, 2] map $ + 1, [1] map (x) -> x, "a,b" splitBy ",", "abc" replace "b" with "x"],
        |  logged: log("x", 1) // comment
        |  /* block */
        |}""".stripMargin
    val document = parse(script)
    val all = nodes(document)
    // Only classes are kept, so one occurrence of each kind is enough.
    val kinds = all.map(_.getClass).toSet
    // A missing class fails with its simple name.
    Seq(classOf[VersionDirective], classOf[OutputDirective], classOf[InputDirective], classOf[ImportDirective], classOf[NamespaceDirective],
      classOf[TypeDirective], classOf[VarDirective], classOf[FunctionDirectiveNode], classOf[AnnotationNode], classOf[UnionTypeNode],
      classOf[KeyValueTypeNode], classOf[StringInterpolationNode], classOf[NumberNode], classOf[BooleanNode], classOf[NullNode],
      classOf[LocalDateNode], classOf[TimeNode], classOf[PeriodNode], classOf[RegexNode], classOf[DynamicKeyNode], classOf[ConditionalNode],
      classOf[AttributesNode], classOf[NamespaceNode], classOf[RangeNode], classOf[ExistenceSelectorNode], classOf[NullUnSafeNode],
      classOf[NullSafeNode], classOf[IfNode], classOf[LiteralPatternNode], classOf[ExpressionPatternNode], classOf[TypePatternNode],
      classOf[RegexPatternNode], classOf[DefaultPatternNode], classOf[DoBlockNode], classOf[FunctionNode], classOf[FunctionCallNode],
      classOf[TernaryOpNode], classOf[UnaryOpNode]).foreach(kind => assertTrue(s"no ${kind.getSimpleName}", kinds.contains(kind)))

    // Operator ids of every binary node. Selectors such as ., .*, [ ] and .@ are binary nodes too.
    val ops = all.collect({ case b: BinaryOpNode => b.opId }).toSet
    Seq(EqOpId, NotEqOpId, GreaterThanOpId, GreaterOrEqualThanOpId, LessThanOpId, LessOrEqualThanOpId, SimilarOpId, AndOpId, OrOpId, ConcatOpId,
      RemoveOpId, DefaultOpId, AsOpId, IsOpId, ValueSelectorOpId, MultiValueSelectorOpId, DynamicSelectorOpId, RangeSelectorOpId,
      AttributeValueSelectorOpId, FilterSelectorOpId).foreach(op => assertTrue(s"no ${op.name}", ops.contains(op)))

    // Precedence: `*` and `/` before `+` and `-`, left to right; `or` looser than `and`, `not` applying to its operand.
    def number(n: String) = NumberNode(n)
    // 1 + 2 * 3 - 4 / 2 parses as (1 + (2 * 3)) - (4 / 2).
    assertTrue(all.contains(BinaryOpNode(SubtractionOpId, BinaryOpNode(AdditionOpId, number("1"), BinaryOpNode(MultiplicationOpId, number("2"), number("3"))), BinaryOpNode(DivisionOpId, number("4"), number("2")))))
    // true and false or not false parses as (true and false) or (not false).
    assertTrue(all.contains(BinaryOpNode(OrOpId, BinaryOpNode(AndOpId, BooleanNode("true"), BooleanNode("false")), UnaryOpNode(NotOpId, BooleanNode("false")))))
    // `xs map $ + 1` is an infix call whose second argument is a lambda of `$`.
    val implicitLambda = all.collectFirst({ case FunctionCallNode(VariableReferenceNode(NameIdentifier("map", None), _), FunctionCallParametersNode(Seq(_: ArrayNode, f: FunctionNode))) => f }).get
    assertEquals(Seq("$"), implicitLambda.params.paramList.map(_.variable.name))
    assertEquals(BinaryOpNode(AdditionOpId, VariableReferenceNode(NameIdentifier("$")), number("1")), implicitLambda.body)
    // replace ... with is a single ternary node over its three strings.
    assertTrue(all.contains(TernaryOpNode(ReplaceOpId, QuotedStringNode("abc"), QuotedStringNode("b"), QuotedStringNode("x"))))
    // A negative literal, such as the -1 in payload[1 to -1], is one number node rather than a
    // minus applied to 1.
    assertTrue(all.contains(NumberNode("-1")))

    // Every node knows where it is: `limit` is declared on line 10, column 5.
    val limit = all.collectFirst({ case v: VarDirective => v.variable }).get
    // Columns count from 1 and the end is exclusive: var takes columns 1 to 4, and limit fills 5
    // to 9, so it ends at 10.
    assertEquals((10, 5, 10, 10), (limit.location().startPosition.line, limit.location().startPosition.column, limit.location().endPosition.line, limit.location().endPosition.column))
  }

  @Test
  def syntaxErrorIsReportedWithItsLineAndColumn(): Unit = {
    // (1 + ) leaves + with no right operand.
    val result = MappingParser.parse(MappingParser.parsingPhase, WeaveResourceFactory.fromContent("%dw 2.0\n---\n{ a: (1 + ) }"), ParsingContextFactory.createParsingContext(NameIdentifier("test")))
    // A syntax error gives no result at all, only messages.
    assertFalse(result.hasResult())
    val (location, message) = result.errorMessages.head
    assertEquals("Unexpected `)`, expecting an expression", message.message)
    // Column 11 of row 3 is the ), where an expression was expected.
    assertEquals((3, 11), (location.startPosition.line, location.startPosition.column))
  }

  @Test
  def scopePhaseResolvesReferencesAndRunsAnnotationProcessors(): Unit = {
    // Serves two modules from strings. Lib declares twice and the annotation Dep, and Broken has a
    // syntax error. Any other name gives None.
    val lib = new ModuleLoader {
      override def resource(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[WeaveResource] = moduleName.name match {
        case "test::Lib" => Some(WeaveResource("test/Lib.dwl", "fun twice(x) = x ++ x\nannotation Dep(artifactId: String)"))
        case "test::Broken" => Some(WeaveResource("test/Broken.dwl", "fun f( = 1"))
        case _ => None
      }
    }
    // Modules that the script imports are loaded and parsed through this manager.
    val context = ParsingContext(NameIdentifier("test"), ModuleParsingPhasesManager(ModuleLoaderManager(lib)))
    // Filled by the processor in the order it runs.
    var annotated = Seq[(AstNode, Option[String])]()
    // Processors are keyed by the annotation's full name, module included.
    context.registerAnnotationProcessor(NameIdentifier("test::Lib::Dep"), new AnnotationProcessor {
      override def run(annotatedNode: AstNode, astNavigator: AstNavigator, scopeNavigator: ScopesNavigator, messageCollector: MessageCollector, annotation: AnnotationNode): Unit = {
        // Records the annotated node together with its artifactId argument as a string.
        annotated :+= ((annotatedNode, AnnotationNodeHelper.argString("artifactId")(annotation)))
      }
    })
    // twice is used as a call, and x as a lambda's argument, in an infix call with a $ lambda and
    // inside a do block. foo is declared nowhere.
    val script = "%dw 2.0\nimport twice, Dep, nope from test::Lib\nimport test::Broken\n@Dep(artifactId = \"a:b:1\")\nvar x = 1\n---\n" +
      "[twice(x), ((y) -> y)(x), [1] twice $ + x, do { var z = x --- z }, foo]"
    // The scope phase also parses, then resolves names and runs annotation processors.
    val result = MappingParser.parse(MappingParser.scopePhase, WeaveResourceFactory.fromContent(script), context)
    val errors = result.errorMessages.map(e => (e._2.message, e._1.startPosition.line, e._1.startPosition.column))
    // Each error sits at its name: nope at row 2, column 20, and foo at row 7, column 68. The
    // broken module's error sits where its name starts on row 3 and quotes the module's own error
    // and position.
    assertEquals(Seq(
      ("`nope` is not declared in module `test::Lib`.", 2, 20),
      ("Module `test::Broken` has errors: Unexpected `=`, expecting a name at 1:8.", 3, 8),
      ("Unable to resolve reference: `foo`.", 7, 68)), errors)

    val x = result.getResult().astNode.header.directives.collectFirst({ case v: VarDirective => v }).get
    // The processor ran once, on the var directive, and got the argument string.
    assertEquals(Seq((x, Some("a:b:1"))), annotated)
    // A reference to a module's function resolves to its declaration there.
    val twice = nodes(result.getResult().astNode).collectFirst({ case v @ VariableReferenceNode(NameIdentifier("twice", None), _) => v }).get
    // Resolution follows the import to the declaration, whose full name includes its module.
    assertEquals(NameIdentifier("test::Lib::twice"), result.getResult().scope.resolveReference(twice).get.fullName)
  }
}

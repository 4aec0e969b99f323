package org.mule.weave.v2.parser

import org.mule.weave.v2.grammar._
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.Comment
import org.mule.weave.v2.parser.ast.annotation.AnnotationArgumentNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationArgumentsNode
import org.mule.weave.v2.parser.ast.annotation.AnnotationNode
import org.mule.weave.v2.parser.ast.conditional.IfNode
import org.mule.weave.v2.parser.ast.functions._
import org.mule.weave.v2.parser.ast.header.HeaderNode
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.operators.BinaryOpNode
import org.mule.weave.v2.parser.ast.operators.TernaryOpNode
import org.mule.weave.v2.parser.ast.operators.UnaryOpNode
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.selectors.ExistenceSelectorNode
import org.mule.weave.v2.parser.ast.selectors.NullSafeNode
import org.mule.weave.v2.parser.ast.selectors.NullUnSafeNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.types._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.parser.location.Position
import org.mule.weave.v2.parser.location.WeaveLocation

import scala.collection.mutable.ArrayBuffer

/**
  * A syntax error at a character offset. It stops the parse: only the first error is reported.
  */
class SyntaxError(val message: String, val index: Int) extends RuntimeException(message, null, false, false)

object WeaveParser {

  val KEYWORDS = Set("and", "or", "not", "default", "as", "is", "match", "case", "else", "if", "do", "var", "fun", "type",
    "ns", "input", "output", "import", "from", "to", "with", "true", "false", "null")

  val DIRECTIVE_KEYWORDS = Seq("var", "fun", "type", "ns", "input", "output", "import", "annotation")
}

/**
  * The hand-written recursive-descent parser of a script or module.
  *
  * Operator precedence, from the loosest to the tightest:
  *   `default` < `or` < `and` < `not` < `== != ~=` < `> >= < <=` <
  *   infix calls (`xs map f`, `a replace b with c`), `as`, `is`, `match`, `to` < `+ - ++ --` < `* /` <
  *   prefix `-` and `!` < selectors, `?`, `!` and calls `f(…)` (the `(` right after the function).
  * Lambda bodies, `if`/`else` branches and `case` results extend as far as they can.
  *
  * Whitespace and comments are skipped after every token, so `pos` always stands on the next token and
  * `lastEnd` is where the previous one ended: a node spans from its first token to `lastEnd`. The comments it
  * skips are kept on the root node.
  */
class WeaveParser(input: String, resourceName: NameIdentifier) {

  private var pos = 0
  private var lastEnd = 0
  // By their start: a restored position skips the same comments again.
  private val comments = scala.collection.mutable.TreeMap[Int, Comment]()

  private val lineStarts: Array[Int] = (0 +: input.indices.filter(input(_) == '\n').map(_ + 1)).toArray

  import WeaveParser._

  def position(index: Int): Position = {
    val i = java.util.Arrays.binarySearch(lineStarts, index)
    val line = if (i >= 0) i else -i - 2
    Position(index, line + 1, index - lineStarts(line) + 1, () => input)
  }

  def location(start: Int, end: Int): WeaveLocation = WeaveLocation(position(start), position(end), resourceName)

  private def mark[T <: AstNode](start: Int)(node: T): T = node._location(location(start, math.max(start, lastEnd)))

  private def root[T <: AstNode](start: Int)(node: T): T = mark(start)(node)._comments(comments.values.toList)

  // ---------------------------------------------------------------- documents

  /**
    * A mapping: header directives and `---` then the body, or just a body.
    */
  def parseDocument(): DocumentNode = {
    ws()
    val start = pos
    val result = if (startsHeader()) {
      val header = parseHeader()
      expect("---", "`---` or a directive")
      DocumentNode(header, expr())
    } else {
      DocumentNode(mark(start)(HeaderNode(Seq())), expr())
    }
    expectEnd()
    root(start)(result)
  }

  def parseModule(): ModuleNode = {
    ws()
    val start = pos
    val directives = directivesUntil(atEnd)
    expectEnd()
    root(start)(ModuleNode(resourceName, directives))
  }

  /**
    * A mapping, or a module when the script has directives and no `---`.
    */
  def parseAny(): AstNode = {
    ws()
    val start = pos
    if (startsHeader()) {
      val header = parseHeader()
      if (atEnd) {
        root(start)(ModuleNode(resourceName, header.directives))
      } else {
        expect("---", "`---` or a directive")
        val body = expr()
        expectEnd()
        root(start)(DocumentNode(header, body))
      }
    } else {
      parseDocument()
    }
  }

  private def startsHeader(): Boolean = peek("%dw") || peek("@") || DIRECTIVE_KEYWORDS.exists(peekKeyword)

  private def parseHeader(): HeaderNode = {
    val start = pos
    mark(start)(HeaderNode(directivesUntil(peek("---") || atEnd)))
  }

  private def directivesUntil(end: => Boolean): Seq[DirectiveNode] = {
    val result = ArrayBuffer[DirectiveNode]()
    while (!end) {
      result += directive()
    }
    result
  }

  // ---------------------------------------------------------------- directives

  private def directive(): DirectiveNode = {
    val start = pos
    val annotations = ArrayBuffer[AnnotationNode]()
    while (peek("@")) {
      annotations += annotation()
    }
    val result: DirectiveNode = if (accept("%dw")) {
      val versionStart = pos
      val version = numberText()
      val parts = version.split('.')
      if (parts.length != 2) throw new SyntaxError(s"Invalid version `$version`, expecting `2.0`", versionStart)
      VersionDirective(parts(0), parts(1), annotations)
    } else if (acceptKeyword("output")) {
      val mime = contentType()
      OutputDirective(mime, directiveOptions(), annotations)
    } else if (acceptKeyword("input")) {
      val name = nameIdentifier()
      val mime = contentType()
      InputDirective(name, mime, directiveOptions(), annotations)
    } else if (acceptKeyword("import")) {
      importDirective(annotations)
    } else if (acceptKeyword("var")) {
      val name = nameIdentifier()
      val wtype = if (accept(":")) Some(typeExpr()) else None
      expect("=", "`=`")
      VarDirective(name, expr(), wtype, annotations)
    } else if (acceptKeyword("fun")) {
      val name = nameIdentifier()
      typeParameters()
      val functionStart = pos
      expect("(", "`(`")
      val params = parameters()
      val returnType = if (accept(":")) Some(typeExpr()) else None
      expect("=", "`=`")
      val body = expr()
      FunctionDirectiveNode(name, mark(functionStart)(FunctionNode(params, body, returnType)), annotations)
    } else if (acceptKeyword("type")) {
      val name = nameIdentifier()
      typeParameters()
      expect("=", "`=`")
      TypeDirective(name, typeExpr(), annotations)
    } else if (acceptKeyword("ns")) {
      val prefix = nameIdentifier()
      val uriStart = pos
      val uri = rawWhile(c => !Character.isWhitespace(c), "a namespace URI")
      NamespaceDirective(prefix, mark(uriStart)(UriNode(uri)), annotations)
    } else if (acceptKeyword("annotation")) {
      val name = nameIdentifier()
      expect("(", "`(`")
      AnnotationDirectiveNode(name, parameters(), annotations)
    } else {
      fail("a directive (`%dw`, `output`, `input`, `import`, `var`, `fun`, `type`, `ns`, `annotation`) or `---`")
    }
    mark(start)(result)
  }

  private def importDirective(annotations: Seq[AnnotationNode]): ImportDirective = {
    if (peek("*")) {
      val start = pos
      accept("*")
      val all = mark(start)(ImportedElement(mark(start)(NameIdentifier("*"))))
      expectKeyword("from")
      ImportDirective(moduleName(), None, Seq(all), annotations)
    } else {
      val start = pos
      val first = qualifiedName()
      val alias = if (acceptKeyword("as")) Some(nameIdentifier()) else None
      if (peek(",") || peekKeyword("from")) {
        val elements = ArrayBuffer(mark(start)(ImportedElement(first, alias)))
        while (accept(",")) {
          val elementStart = pos
          val name = nameIdentifier()
          val elementAlias = if (acceptKeyword("as")) Some(nameIdentifier()) else None
          elements += mark(elementStart)(ImportedElement(name, elementAlias))
        }
        expectKeyword("from")
        ImportDirective(moduleName(), None, elements, annotations)
      } else {
        ImportDirective(first, alias, Seq(), annotations)
      }
    }
  }

  /**
    * A module name, maybe with its loader: `dw::core::Strings`, `java!java::lang::String`.
    */
  private def moduleName(): NameIdentifier = {
    val start = pos
    val first = identifierText()
    if (input.startsWith("!", pos)) {
      pos += 1
      val name = qualifiedName()
      mark(start)(NameIdentifier(name.name, Some(first)))
    } else {
      val rest = qualifiedRest()
      tokenEnd()
      mark(start)(NameIdentifier((first +: rest).mkString(NameIdentifier.SEPARATOR)))
    }
  }

  private def annotation(): AnnotationNode = {
    val start = pos
    expect("@", "`@`")
    val name = qualifiedName()
    val args = if (pos == lastEnd && peek("(")) {
      val argsStart = pos
      accept("(")
      val list = commaSeparated(")") {
        val argStart = pos
        val argName = nameIdentifier()
        expect("=", "`=`")
        mark(argStart)(AnnotationArgumentNode(argName, expr()))
      }
      Some(mark(argsStart)(AnnotationArgumentsNode(list)))
    } else None
    mark(start)(AnnotationNode(name, args))
  }

  private def contentType(): ContentType = {
    val start = pos
    val mime = rawWhile(c => Character.isLetterOrDigit(c) || "/+-.*_".indexOf(c) >= 0, "a mime type such as `application/json`")
    mark(start)(ContentType(mime))
  }

  /**
    * `name = value` pairs, maybe separated by commas, after an output or input directive.
    */
  private def directiveOptions(): Seq[DirectiveOption] = {
    val result = ArrayBuffer[DirectiveOption]()
    var more = true
    while (more) {
      val save = (pos, lastEnd)
      if (isIdentifierStart(current) && !DIRECTIVE_KEYWORDS.exists(peekKeyword)) {
        val start = pos
        val name = nameIdentifier()
        if (peek("=") && !peek("==")) {
          accept("=")
          result += mark(start)(DirectiveOption(name, unary()))
          accept(",")
        } else {
          restore(save)
          more = false
        }
      } else {
        more = false
      }
    }
    result
  }

  /** `<T, U <: String>`: read, not kept, as the language's type checker is not written. */
  private def typeParameters(): Unit = {
    if (accept("<")) {
      commaSeparated(">") {
        nameIdentifier()
        if (accept("<:")) typeExpr()
      }
    }
  }

  private def parameters(): FunctionParameters = {
    val start = lastEnd - 1
    val params = commaSeparated(")") {
      val paramStart = pos
      val annotations = ArrayBuffer[AnnotationNode]()
      while (peek("@")) annotations += annotation()
      val name = nameIdentifier()
      val wtype = if (accept(":")) Some(typeExpr()) else None
      val default = if (accept("=")) Some(expr()) else None
      mark(paramStart)(FunctionParameter(name, default, wtype, annotations))
    }
    mark(start)(FunctionParameters(params))
  }

  // ---------------------------------------------------------------- expressions

  def expr(): AstNode = defaultExpr()

  private def defaultExpr(): AstNode = leftAssociative(orExpr) { () =>
    if (acceptKeyword("default")) Some(DefaultOpId) else None
  }

  private def orExpr(): AstNode = leftAssociative(andExpr) { () =>
    if (acceptKeyword("or")) Some(OrOpId) else None
  }

  private def andExpr(): AstNode = leftAssociative(notExpr) { () =>
    if (acceptKeyword("and")) Some(AndOpId) else None
  }

  private def notExpr(): AstNode = {
    val start = pos
    if (acceptKeyword("not")) mark(start)(UnaryOpNode(NotOpId, notExpr())) else infixCall()
  }

  /**
    * Infix calls of functions (`xs map f`) and `replace … with`: looser than comparisons, so that
    * `xs filter $ > 1 map $ * 2` filters on `$ > 1`.
    */
  private def infixCall(): AstNode = {
    val start = pos
    var result = equality()
    while (isIdentifierStart(current) && (!KEYWORDS.contains(peekWord) || (peekWord == "match" && !matchBlockFollows())) && !DIRECTIVE_KEYWORDS.contains(peekWord) && !startsField()) {
      val functionStart = pos
      val name = qualifiedName()
      val function = mark(functionStart)(VariableReferenceNode(name))
      val rhs = implicitLambda(equality())
      if (name.name == "replace" && acceptKeyword("with")) {
        result = mark(start)(TernaryOpNode(ReplaceOpId, result, rhs, implicitLambda(equality())))
      } else {
        result = mark(start)(FunctionCallNode(function, mark(start)(FunctionCallParametersNode(Seq(result, rhs)))))
      }
    }
    result
  }

  private def equality(): AstNode = leftAssociative(comparison) { () =>
    if (accept("==")) Some(EqOpId)
    else if (accept("!=")) Some(NotEqOpId)
    else if (accept("~=")) Some(SimilarOpId)
    else None
  }

  private def comparison(): AstNode = leftAssociative(infix) { () =>
    if (accept(">=")) Some(GreaterOrEqualThanOpId)
    else if (accept("<=")) Some(LessOrEqualThanOpId)
    else if (accept(">")) Some(GreaterThanOpId)
    else if (accept("<")) Some(LessThanOpId)
    else None
  }

  /**
    * `is`, `match` and ranges `a to b`.
    */
  private def infix(): AstNode = {
    val start = pos
    var result = additive()
    var more = true
    while (more) {
      if (acceptKeyword("is")) {
        result = mark(start)(BinaryOpNode(IsOpId, result, typeExpr()))
      } else if (acceptKeyword("to")) {
        result = mark(start)(RangeNode(result, additive()))
      } else if (peekKeyword("match") && matchBlockFollows()) {
        acceptKeyword("match")
        result = mark(start)(PatternMatcherNode(result, patterns()))
      } else {
        more = false
      }
    }
    result
  }

  /** `x match {` is a pattern match; `x match /re/` is the infix call of the function `match`. */
  private def matchBlockFollows(): Boolean = {
    val save = (pos, lastEnd)
    acceptKeyword("match")
    val result = peek("{")
    restore(save)
    result
  }

  /** A name then `:` is the next field of an object whose comma is missing, not an infix call. */
  private def startsField(): Boolean = {
    val save = (pos, lastEnd)
    qualifiedName()
    val result = peek(":") && !peek("::")
    restore(save)
    result
  }

  private def additive(): AstNode = leftAssociative(multiplicative) { () =>
    if (peek("---")) None
    else if (accept("++")) Some(ConcatOpId)
    else if (accept("--")) Some(RemoveOpId)
    else if (accept("+")) Some(AdditionOpId)
    else if (peek("-") && !peek("->")) {
      accept("-")
      Some(SubtractionOpId)
    } else None
  }

  private def multiplicative(): AstNode = leftAssociative(unary) { () =>
    if (accept("*")) Some(MultiplicationOpId)
    else if (accept("/")) Some(DivisionOpId)
    else None
  }

  private def unary(): AstNode = {
    val start = pos
    if (peek("-") && !peek("--") && !peek("->")) {
      accept("-")
      unary() match {
        // A negative number is one literal, not an operation on one.
        case n: NumberNode if !n.value.startsWith("-") => mark(start)(NumberNode("-" + n.value))
        case operand => mark(start)(UnaryOpNode(MinusOpId, operand))
      }
    } else if (peek("!") && !peek("!=")) {
      accept("!")
      mark(start)(UnaryOpNode(BangOpId, unary()))
    } else {
      // `as` binds tighter than arithmetic: `x as Number + 1` adds to the coerced value.
      var result = postfix()
      while (acceptKeyword("as")) {
        result = mark(start)(BinaryOpNode(AsOpId, result, typeExpr()))
      }
      result
    }
  }

  private def leftAssociative(operand: () => AstNode)(operator: () => Option[BinaryOpIdentifier]): AstNode = {
    val start = pos
    var result = operand()
    var op = operator()
    while (op.isDefined) {
      result = mark(start)(BinaryOpNode(op.get, result, operand()))
      op = operator()
    }
    result
  }

  /**
    * Selectors, `?`, `!` and calls after a primary expression. Each selector is null safe.
    */
  private def postfix(): AstNode = {
    val start = pos
    var result = primary()
    var more = true
    def selector(op: BinaryOpIdentifier, rhs: AstNode): AstNode = mark(start)(NullSafeNode(mark(start)(BinaryOpNode(op, result, rhs))))
    while (more) {
      if (peek("..")) {
        accept("..")
        val descendants = mark(start)(UnaryOpNode(DescendantsSelectorOpId, result))
        result = mark(start)(NullSafeNode(mark(start)(BinaryOpNode(ValueSelectorOpId, descendants, selectorName()))))
      } else if (peek(".") && !peek("...")) {
        accept(".")
        if (accept("*")) {
          result = if (accept("@")) selector(AttributeMultiValueSelectorOpId, selectorName()) else selector(MultiValueSelectorOpId, selectorName())
        } else if (accept("@")) {
          result = if (pos == lastEnd && (isIdentifierStart(current) || isQuote(current))) {
            selector(AttributeValueSelectorOpId, selectorName())
          } else {
            mark(start)(NullSafeNode(mark(start)(UnaryOpNode(AllAttributesSelectorOpId, result))))
          }
        } else if (accept("&")) {
          result = selector(KeyValueSelectorOpId, selectorName())
        } else {
          result = selector(ValueSelectorOpId, selectorName())
        }
      } else if (peek("[")) {
        accept("[")
        if (peek("?(")) {
          accept("?")
          accept("(")
          val condition = implicitLambda(expr())
          expect(")", "`)`")
          expect("]", "`]`")
          result = selector(FilterSelectorOpId, condition)
        } else {
          val index = expr()
          expect("]", "`]`")
          result = index match {
            case range: RangeNode => selector(RangeSelectorOpId, range)
            case _ => selector(DynamicSelectorOpId, index)
          }
        }
      } else if (peek("?") && !peek("?(")) {
        accept("?")
        result = mark(start)(ExistenceSelectorNode(result))
      } else if (peek("!") && !peek("!=")) {
        accept("!")
        result = result match {
          case NullSafeNode(s) => mark(start)(NullUnSafeNode(s))
          case other => mark(start)(NullUnSafeNode(other))
        }
      } else if (peek("(") && pos == lastEnd) {
        // A call only when `(` follows the function at once: `xs map (x) -> x` passes a lambda instead.
        val argsStart = pos
        accept("(")
        val args = commaSeparated(")")(expr())
        result = mark(start)(FunctionCallNode(result, mark(argsStart)(FunctionCallParametersNode(args))))
      } else {
        more = false
      }
    }
    result
  }

  /**
    * The name after a selector: `a`, `ns0#a` or `"a b"`.
    */
  private def selectorName(): NameNode = {
    val start = pos
    if (isQuote(current)) {
      mark(start)(NameNode(string() match {
        case s: StringNode => s
        case _ => throw new SyntaxError("A selector name can't be interpolated", start)
      }))
    } else {
      val (name, ns) = maybeNamespaced()
      mark(start)(NameNode(name, ns))
    }
  }

  /**
    * `name`, `prefix#name` or `prefix#"a name"`: the name as a StringNode and its namespace.
    */
  private def maybeNamespaced(): (StringNode, Option[NamespaceNode]) = {
    val start = pos
    val first = identifierText()
    if (input.startsWith("#", pos)) {
      tokenEnd()
      val ns = mark(start)(NamespaceNode(mark(start)(NameIdentifier(first))))
      pos += 1
      val nameStart = pos
      if (isQuote(current)) {
        string() match {
          case s: StringNode => (s, Some(ns))
          case _ => throw new SyntaxError("A namespaced name can't be interpolated", nameStart)
        }
      } else {
        val name = identifierText()
        tokenEnd()
        (mark(nameStart)(StringNode(name)), Some(ns))
      }
    } else {
      tokenEnd()
      (mark(start)(StringNode(first)), None)
    }
  }

  private def primary(): AstNode = {
    val start = pos
    if (atEnd) fail("an expression")
    current match {
      case '(' => lambdaOrParenthesis()
      case '[' =>
        accept("[")
        mark(start)(ArrayNode(commaSeparated("]")(expr())))
      case '{' => objectLiteral()
      case '"' | '\'' | '`' => string()
      case '|' => temporal()
      case '/' => regex()
      case '$' =>
        var dollars = 0
        while (input.startsWith("$", pos)) {
          pos += 1
          dollars += 1
        }
        if (dollars > 3) throw new SyntaxError("At most three `$` are allowed", start)
        tokenEnd()
        mark(start)(VariableReferenceNode(mark(start)(NameIdentifier("$" * dollars))))
      case c if Character.isDigit(c) =>
        val text = numberText()
        mark(start)(NumberNode(text))
      case c if isIdentifierStart(c) =>
        peekWord match {
          case "true" | "false" =>
            mark(start)(BooleanNode(identifierWord()))
          case "null" =>
            identifierWord()
            mark(start)(NullNode())
          case "if" => ifExpression()
          case "do" => doBlock()
          // `match(text, regex)` calls the function of that name; `x match {…}` is a pattern match.
          case "match" if input.startsWith("(", pos + 5) =>
            val name = qualifiedName()
            mark(start)(VariableReferenceNode(name))
          case word if KEYWORDS.contains(word) => fail("an expression")
          case _ =>
            val name = qualifiedName()
            mark(start)(VariableReferenceNode(name))
        }
      case _ => fail("an expression")
    }
  }

  private def ifExpression(): AstNode = {
    val start = pos
    expectKeyword("if")
    expect("(", "`(`")
    val condition = expr()
    expect(")", "`)`")
    val ifExpr = expr()
    expectKeyword("else")
    mark(start)(IfNode(condition, ifExpr, expr()))
  }

  private def doBlock(): AstNode = {
    val start = pos
    expectKeyword("do")
    expect("{", "`{`")
    val headerStart = pos
    val header = if (startsHeader() || peek("---")) {
      val directives = directivesUntil(peek("---") || atEnd)
      val h = mark(headerStart)(HeaderNode(directives))
      expect("---", "`---` or a directive")
      h
    } else {
      mark(headerStart)(HeaderNode(Seq()))
    }
    val body = expr()
    expect("}", "`}`")
    mark(start)(DoBlockNode(header, body))
  }

  /**
    * `(a, b = 1) -> body` or `(expr)`: the lambda is tried first, and the parser goes back when it is none.
    */
  private def lambdaOrParenthesis(): AstNode = {
    val start = pos
    val save = (pos, lastEnd)
    val lambda = try {
      accept("(")
      val params = parameters()
      val returnType = if (accept(":")) Some(typeExpr()) else None
      if (accept("->")) Some((params, returnType)) else None
    } catch {
      case _: SyntaxError => None
    }
    lambda match {
      case Some((params, returnType)) =>
        mark(start)(FunctionNode(params, expr(), returnType))
      case None =>
        restore(save)
        accept("(")
        val result = expr()
        expect(")", "`)`")
        result
    }
  }

  private def objectLiteral(): ObjectNode = {
    val start = pos
    accept("{")
    val elements = commaSeparated("}")(objectElement())
    mark(start)(ObjectNode(elements))
  }

  private def objectElement(): AstNode = {
    val start = pos
    if (peek("(")) {
      // `(key: value) if cond`, a dynamic key `(expr): value`, or an object spread into this one `(expr)`.
      val element = if (startsParenthesizedField()) {
        accept("(")
        val field = keyValuePair()
        expect(")", "`)`")
        field
      } else {
        accept("(")
        val keyExpr = expr()
        expect(")", "`)`")
        if (peek("@") || (peek(":") && !peek("::"))) {
          val key = mark(start)(DynamicKeyNode(keyExpr, attributes()))
          expect(":", "`:`")
          mark(start)(KeyValuePairNode(key, expr()))
        } else {
          keyExpr
        }
      }
      if (acceptKeyword("if")) mark(start)(ConditionalNode(element, expr())) else element
    } else {
      keyValuePair()
    }
  }

  /** Whether `(` starts a field `(key: value)`: a key, maybe attributes, then `:`. */
  private def startsParenthesizedField(): Boolean = {
    val save = (pos, lastEnd)
    val result = try {
      accept("(")
      if (isQuote(current)) string() else maybeNamespaced()
      attributes()
      peek(":") && !peek("::")
    } catch {
      case _: SyntaxError => false
    }
    restore(save)
    result
  }

  private def keyValuePair(): KeyValuePairNode = {
    val start = pos
    val key = if (isQuote(current)) {
      val name = string()
      mark(start)(KeyNode(name, None, attributes()))
    } else {
      if (!isIdentifierStart(current)) fail("a key")
      val (name, ns) = maybeNamespaced()
      mark(start)(KeyNode(name, ns, attributes()))
    }
    expect(":", "`:`")
    mark(start)(KeyValuePairNode(key, expr()))
  }

  private def attributes(): Option[AttributesNode] = {
    if (peek("@(")) {
      val start = pos
      accept("@")
      accept("(")
      val attrs = commaSeparated(")") {
        val attrStart = pos
        if (accept("(")) {
          val attr = nameValuePair()
          expect(")", "`)`")
          if (acceptKeyword("if")) mark(attrStart)(ConditionalNode(attr, expr())) else attr
        } else {
          nameValuePair()
        }
      }
      Some(mark(start)(AttributesNode(attrs)))
    } else None
  }

  private def nameValuePair(): NameValuePairNode = {
    val start = pos
    val name = if (isQuote(current)) {
      mark(start)(NameNode(string()))
    } else {
      val (n, ns) = maybeNamespaced()
      mark(start)(NameNode(n, ns))
    }
    expect(":", "`:`")
    mark(start)(NameValuePairNode(name, expr()))
  }

  private def patterns(): PatternExpressionsNode = {
    val start = pos
    expect("{", "`{`")
    val cases = ArrayBuffer[PatternExpressionNode]()
    while (!accept("}")) {
      cases += pattern()
    }
    mark(start)(PatternExpressionsNode(cases))
  }

  private def pattern(): PatternExpressionNode = {
    val start = pos
    def dollar(): NameIdentifier = NameIdentifier("$")._location(location(start, start))
    def onMatch(): AstNode = {
      expect("->", "`->`")
      expr()
    }
    if (acceptKeyword("else")) {
      val name = dollar()
      return mark(start)(DefaultPatternNode(onMatch(), name))
    }
    expectKeyword("case")
    val result = if (acceptKeyword("is")) {
      val wtype = typeExpr()
      TypePatternNode(wtype, dollar(), onMatch())
    } else if (acceptKeyword("matches")) {
      val re = expr()
      RegexPatternNode(re, dollar(), onMatch())
    } else if (isIdentifierStart(current) && !KEYWORDS.contains(peekWord)) {
      val name = nameIdentifier()
      if (acceptKeyword("if")) {
        val condition = expr()
        ExpressionPatternNode(condition, name, onMatch())
      } else if (acceptKeyword("is")) {
        val wtype = typeExpr()
        TypePatternNode(wtype, name, onMatch())
      } else if (acceptKeyword("matches")) {
        val re = expr()
        RegexPatternNode(re, name, onMatch())
      } else if (accept(":")) {
        val literal = unary()
        LiteralPatternNode(literal, name, onMatch())
      } else {
        DefaultPatternNode(onMatch(), name)
      }
    } else {
      unary() match {
        case re: RegexNode => RegexPatternNode(re, dollar(), onMatch())
        case literal => LiteralPatternNode(literal, dollar(), onMatch())
      }
    }
    mark(start)(result)
  }

  /**
    * Makes a lambda of an argument that uses `$`, `$$` or `$$$` outside any lambda of its own, with
    * parameters up to the last of them it uses: `xs map $ + 1` is `xs map ($) -> $ + 1`.
    */
  private def implicitLambda(node: AstNode): AstNode = {
    def dollars(n: AstNode): Int = n match {
      case _: FunctionNode => 0
      case VariableReferenceNode(NameIdentifier(name, None), _) if name.nonEmpty && name.forall(_ == '$') => name.length
      case other => (0 +: other.children().map(dollars)).max
    }
    val count = dollars(node)
    if (count == 0) {
      node
    } else {
      val loc = node.location()
      val params = (1 to count).map(i => FunctionParameter(NameIdentifier("$" * i)._location(loc))._location(loc))
      FunctionNode(FunctionParameters(params)._location(loc), node)._location(loc)
    }
  }

  // ---------------------------------------------------------------- types

  def typeExpr(): WeaveTypeNode = {
    val start = pos
    val first = intersectionType()
    if (peek("|") && !peek("|}")) {
      val types = ArrayBuffer(first)
      while (peek("|") && !peek("|}")) {
        accept("|")
        types += intersectionType()
      }
      mark(start)(UnionTypeNode(types))
    } else first
  }

  private def intersectionType(): WeaveTypeNode = {
    val start = pos
    val first = typeTerm()
    if (peek("&")) {
      val types = ArrayBuffer(first)
      while (accept("&")) types += typeTerm()
      mark(start)(IntersectionTypeNode(types))
    } else first
  }

  private def typeTerm(): WeaveTypeNode = {
    val start = pos
    if (accept("{|")) {
      mark(start)(ObjectTypeNode(commaSeparated("|}")(keyValueType()), close = true))
    } else if (accept("{")) {
      mark(start)(ObjectTypeNode(commaSeparated("}")(keyValueType())))
    } else if (peek("(")) {
      val save = (pos, lastEnd)
      val function = try {
        accept("(")
        val params = commaSeparated(")") {
          val paramStart = pos
          val save = (pos, lastEnd)
          if (isIdentifierStart(current)) {
            val name = nameIdentifier()
            val optional = accept("?")
            if (accept(":")) {
              mark(paramStart)(FunctionParameterTypeNode(Some(name), typeExpr(), optional))
            } else {
              restore(save)
              mark(paramStart)(FunctionParameterTypeNode(None, typeExpr()))
            }
          } else {
            mark(paramStart)(FunctionParameterTypeNode(None, typeExpr()))
          }
        }
        if (accept("->")) Some(params) else None
      } catch {
        case _: SyntaxError => None
      }
      function match {
        case Some(params) => mark(start)(FunctionTypeNode(params, typeExpr()))
        case None =>
          restore(save)
          accept("(")
          val result = typeExpr()
          expect(")", "`)`")
          result
      }
    } else if (isQuote(current) || Character.isDigit(current) || peekKeyword("true") || peekKeyword("false")) {
      mark(start)(LiteralTypeNode(primary()))
    } else if (isIdentifierStart(current)) {
      val name = qualifiedName()
      val args = if (pos == lastEnd && accept("<")) Some(commaSeparated(">")(typeExpr())) else None
      val schema = if (peek("{")) Some(objectLiteral()) else None
      mark(start)(TypeReferenceNode(name, args, schema))
    } else {
      fail("a type")
    }
  }

  private def keyValueType(): WeaveTypeNode = {
    val start = pos
    val (name, anyName) = if (isQuote(current)) {
      (mark(start)(NameTypeNode(Some(string() match {
        case s: StringNode => s.value
        case _ => throw new SyntaxError("A key type can't be interpolated", start)
      }))), false)
    } else if (peekWord == "_") {
      identifierWord()
      (mark(start)(NameTypeNode(None)), true)
    } else {
      val (n, ns) = maybeNamespaced()
      (mark(start)(NameTypeNode(Some(n.value), ns)), false)
    }
    val key = mark(start)(KeyTypeNode(name))
    val optional = accept("?")
    val repeated = accept("*")
    expect(":", "`:`")
    mark(start)(KeyValueTypeNode(key, typeExpr(), repeated, optional, anyName))
  }

  // ---------------------------------------------------------------- literals

  private def string(): AstNode = {
    val start = pos
    val quote = current
    pos += 1
    val parts = ArrayBuffer[AstNode]()
    val text = new StringBuilder
    var partStart = pos
    def flush(): Unit = {
      if (text.nonEmpty) {
        parts += StringNode(text.toString())._location(location(partStart, pos))
        text.clear()
      }
    }
    while (!atEnd && current != quote) {
      val c = current
      if (c == '\\' && pos + 1 < input.length) {
        val e = input(pos + 1)
        pos += 2
        e match {
          case 'n' => text.append('\n')
          case 't' => text.append('\t')
          case 'r' => text.append('\r')
          case 'b' => text.append('\b')
          case 'f' => text.append('\f')
          case 'u' if pos + 4 <= input.length && input.substring(pos, pos + 4).forall(Character.digit(_, 16) >= 0) =>
            text.append(Integer.parseInt(input.substring(pos, pos + 4), 16).toChar)
            pos += 4
          case other => text.append(other)
        }
      } else if (c == '$' && pos + 1 < input.length && (input(pos + 1) == '(' || isIdentifierStart(input(pos + 1)))) {
        flush()
        val exprStart = pos
        pos += 1
        val value = if (current == '(') {
          pos += 1
          ws()
          val inner = expr()
          if (atEnd || current != ')') fail("`)`")
          pos += 1
          inner
        } else {
          val name = identifierText()
          VariableReferenceNode(NameIdentifier(name)._location(location(exprStart + 1, pos)))._location(location(exprStart, pos))
        }
        parts += value
        partStart = pos
      } else {
        text.append(c)
        pos += 1
      }
    }
    if (atEnd) throw new SyntaxError(s"Unclosed string, expecting `$quote`", start)
    val end = pos
    flush()
    pos += 1
    tokenEnd()
    if (parts.isEmpty) {
      mark(start)(QuotedStringNode("", quote))
    } else if (parts.size == 1 && parts.head.isInstanceOf[StringNode] && end > start) {
      mark(start)(QuotedStringNode(parts.head.asInstanceOf[StringNode].value, quote))
    } else {
      mark(start)(StringInterpolationNode(parts))
    }
  }

  private def regex(): AstNode = {
    val start = pos
    pos += 1
    val text = new StringBuilder
    while (!atEnd && current != '/' && current != '\n') {
      if (current == '\\' && pos + 1 < input.length && input(pos + 1) == '/') {
        text.append('/')
        pos += 2
      } else {
        text.append(current)
        pos += 1
      }
    }
    if (atEnd || current != '/') throw new SyntaxError("Unclosed regular expression, expecting `/`", start)
    pos += 1
    tokenEnd()
    mark(start)(RegexNode(text.toString()))
  }

  private val DATE = """\d{4}-\d{2}-\d{2}"""
  private val TIME = """\d{2}:\d{2}(:\d{2}(\.\d+)?)?"""
  private val ZONE = """(Z|[+-]\d{2}:\d{2})(\[[A-Za-z_/+-]+\])?|\[[A-Za-z_/+-]+\]"""

  private def temporal(): AstNode = {
    val start = pos
    pos += 1
    val end = input.indexOf('|', pos)
    if (end < 0) throw new SyntaxError("Unclosed date, expecting `|`", start)
    val text = input.substring(pos, end)
    pos = end + 1
    tokenEnd()
    val node = text match {
      case t if t.matches(s"$DATE") => LocalDateNode(t)
      case t if t.matches(s"${DATE}T$TIME($ZONE)") => DateTimeNode(t)
      case t if t.matches(s"${DATE}T$TIME") => LocalDateTimeNode(t)
      case t if t.matches(s"$TIME($ZONE)") => TimeNode(t)
      case t if t.matches(s"$TIME") => LocalTimeNode(t)
      case t if t.matches(s"$ZONE") || t.matches("""[A-Za-z]+/[A-Za-z_]+""") => TimeZoneNode(t)
      case t if t.matches("""-?P(\d+[YMWD])*(T(\d+(\.\d+)?[HMS])+)?""") && t.length > 1 => PeriodNode(t)
      case t => throw new SyntaxError(s"Invalid date `|$t|`", start)
    }
    mark(start)(node)
  }

  private def numberText(): String = {
    val start = pos
    while (!atEnd && Character.isDigit(current)) pos += 1
    if (pos == start) fail("a number")
    if (!atEnd && current == '.' && pos + 1 < input.length && Character.isDigit(input(pos + 1))) {
      pos += 1
      while (!atEnd && Character.isDigit(current)) pos += 1
    }
    if (!atEnd && (current == 'e' || current == 'E')) {
      val save = pos
      pos += 1
      if (!atEnd && (current == '+' || current == '-')) pos += 1
      if (!atEnd && Character.isDigit(current)) {
        while (!atEnd && Character.isDigit(current)) pos += 1
      } else {
        pos = save
      }
    }
    val text = input.substring(start, pos)
    tokenEnd()
    text
  }

  // ---------------------------------------------------------------- names

  private def nameIdentifier(): NameIdentifier = {
    val start = pos
    val name = identifierText()
    tokenEnd()
    mark(start)(NameIdentifier(name))
  }

  /** `a`, `a::b::c`. */
  private def qualifiedName(): NameIdentifier = {
    val start = pos
    val first = identifierText()
    val rest = qualifiedRest()
    tokenEnd()
    mark(start)(NameIdentifier((first +: rest).mkString(NameIdentifier.SEPARATOR)))
  }

  private def qualifiedRest(): Seq[String] = {
    val rest = ArrayBuffer[String]()
    while (input.startsWith("::", pos) && pos + 2 < input.length && isIdentifierStart(input(pos + 2))) {
      pos += 2
      rest += identifierText()
    }
    rest
  }

  /** Reads an identifier without skipping what follows. */
  private def identifierText(): String = {
    if (atEnd || !isIdentifierStart(current)) fail("a name")
    val start = pos
    while (!atEnd && isIdentifierPart(current)) pos += 1
    input.substring(start, pos)
  }

  private def identifierWord(): String = {
    val word = identifierText()
    tokenEnd()
    word
  }

  private def peekWord: String = {
    var end = pos
    while (end < input.length && isIdentifierPart(input(end))) end += 1
    input.substring(pos, end)
  }

  // ---------------------------------------------------------------- tokens

  private def atEnd: Boolean = pos >= input.length

  private def current: Char = if (atEnd) '\u0000' else input(pos)

  private def isIdentifierStart(c: Char): Boolean = Character.isLetter(c) || c == '_'

  private def isIdentifierPart(c: Char): Boolean = Character.isLetterOrDigit(c) || c == '_'

  private def isQuote(c: Char): Boolean = c == '"' || c == '\'' || c == '`'

  private def restore(save: (Int, Int)): Unit = {
    pos = save._1
    lastEnd = save._2
  }

  /** Ends a token at `pos`, then skips the whitespace and comments after it. */
  private def tokenEnd(): Unit = {
    lastEnd = pos
    ws()
  }

  private def ws(): Unit = {
    var more = true
    while (more && !atEnd) {
      if (Character.isWhitespace(current)) {
        pos += 1
      } else if (input.startsWith("//", pos)) {
        val start = pos
        while (!atEnd && current != '\n') pos += 1
        comments(start) = Comment(input.substring(start, pos).stripSuffix("\r"), location(start, pos))
      } else if (input.startsWith("/*", pos)) {
        val end = input.indexOf("*/", pos + 2)
        if (end < 0) throw new SyntaxError("Unclosed comment, expecting `*/`", pos)
        comments(pos) = Comment(input.substring(pos, end + 2), location(pos, end + 2))
        pos = end + 2
      } else {
        more = false
      }
    }
  }

  private def peek(token: String): Boolean = input.startsWith(token, pos)

  private def accept(token: String): Boolean = {
    if (peek(token)) {
      pos += token.length
      tokenEnd()
      true
    } else false
  }

  private def peekKeyword(keyword: String): Boolean = peekWord == keyword

  private def acceptKeyword(keyword: String): Boolean = {
    if (peekKeyword(keyword)) {
      pos += keyword.length
      tokenEnd()
      true
    } else false
  }

  private def expect(token: String, expecting: String): Unit = {
    if (!accept(token)) fail(expecting)
  }

  private def expectKeyword(keyword: String): Unit = {
    if (!acceptKeyword(keyword)) fail(s"`$keyword`")
  }

  private def expectEnd(): Unit = {
    if (!atEnd) fail("the end of the script")
  }

  private def rawWhile(accepted: Char => Boolean, expecting: String): String = {
    val start = pos
    while (!atEnd && accepted(current)) pos += 1
    if (pos == start) fail(expecting)
    val text = input.substring(start, pos)
    tokenEnd()
    text
  }

  /** Items up to `close`, separated by commas; the opening token is already read. */
  private def commaSeparated[T](close: String)(item: => T): Seq[T] = {
    val result = ArrayBuffer[T]()
    if (!accept(close)) {
      result += item
      while (accept(",")) result += item
      expect(close, s"`,` or `$close`")
    }
    result
  }

  private def fail(expecting: String): Nothing = {
    val found = if (atEnd) {
      "end of input"
    } else if (isIdentifierPart(current)) {
      s"`$peekWord`"
    } else {
      s"`$current`"
    }
    throw new SyntaxError(s"Unexpected $found, expecting $expecting", pos)
  }
}

/*
 * Turns a parsed tree back into source text. The companion's generate keeps only the comments
 * inside the node's range and hands them to a new generator. Every method shares that generator's
 * queue of pending comments and drains it as writing moves forward: before takes the comments that
 * start before a node, endOf takes those left inside a finished node, and generate appends
 * whatever remains. Expressions go through expr, which adds parentheses when a node's level is
 * lower than its position accepts; write then produces each form, helped by directive, pattern and
 * wtype. One run empties the queue, so an instance is used once.
 */
package org.mule.weave.v2.codegen

import org.mule.weave.v2.grammar._
import org.mule.weave.v2.parser.WeaveParser
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.Comment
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

/**
  * Writes the source text of a tree in the language's usual layout: the header directives one a line, `---`, then
  * the body; an object's fields one a line, indented by two spaces; single spaces around operators. The text
  * parses back to the same tree: parentheses go where the precedence of the parser asks for them, and a call
  * keeps the form it was written in (`f(a, b)` or `a f b`). The comments of the text that the tree's root holds
  * are written again, each on its own line before the directive, field, element, case or expression that followed
  * it, or at the end of the object, array, block or text it ended; those before and after the node's text are not
  * its own.
  */
object CodeGenerator {

  def generate(node: AstNode): String = {
    // A comment is kept only when it lies wholly within the node's text. For a node spanning 10 to
    // 40, a comment at 5 to 8 is dropped and one at 12 to 20 is kept.
    val (start, end) = (node.location().startPosition.index, node.location().endPosition.index)
    new CodeGenerator(node.comments().filter(c => c.location.startPosition.index >= start && c.location.endPosition.index <= end)).generate(node)
  }
}

class CodeGenerator private (comments: Seq[Comment]) {

  /**
   * dequeueAll picks matching comments wherever they sit, so the queue's order does not decide
   * which comments are taken. It only decides the order in which the taken ones are written.
   */
  private val pending = scala.collection.mutable.Queue(comments: _*)

  // The parser's precedence levels, from the loosest to the tightest.
  private val EXPR = 0
  private val NOT = 4
  private val INFIX_CALL = 5
  private val EQUALITY = 6
  private val INFIX = 8 // `is`, `to`, `match`
  private val ADDITIVE = 9
  private val PREFIX = 11 // `-x`, `!x`
  private val AS = 12
  private val POSTFIX = 13
  private val PRIMARY = 14

  /**
   * Levels of the operators written `lhs op rhs`. `is` and `as` are handled apart because their
   * right side is a type. A binary operator missing here is a selector, which level ranks as
   * POSTFIX.
   */
  private val BINARY: Map[BinaryOpIdentifier, Int] = Map(DefaultOpId -> 1, OrOpId -> 2, AndOpId -> 3, EqOpId -> EQUALITY, NotEqOpId -> EQUALITY,
    SimilarOpId -> EQUALITY, GreaterThanOpId -> 7, GreaterOrEqualThanOpId -> 7, LessThanOpId -> 7, LessOrEqualThanOpId -> 7,
    AdditionOpId -> ADDITIVE, SubtractionOpId -> ADDITIVE, ConcatOpId -> ADDITIVE, RemoveOpId -> ADDITIVE, MultiplicationOpId -> 10, DivisionOpId -> 10)

  /**
   * A document with no directives is written as its body alone, without `---`, and a module is its
   * directives one a line. Comments still pending after the whole text, such as those after its
   * last expression, follow it, each on its own line.
   */
  def generate(node: AstNode): String = ((node match {
    case DocumentNode(header, root) if header.directives.isEmpty => expr(root)
    case DocumentNode(header, root) => (header.directives.map(directive) :+ "---" :+ expr(root)).mkString("\n")
    case ModuleNode(_, elements) => elements.map(directive).mkString("\n")
    case HeaderNode(directives) => directives.map(directive).mkString("\n")
    case d: DirectiveNode => directive(d)
    case t: WeaveTypeNode => wtype(t)
    case other => expr(other)
  }) +: commentsBefore(Int.MaxValue)).mkString("\n")

  /** The comments not yet written that start before the index, each as it stands at the start of a line. */
  private def commentsBefore(index: Int): Seq[String] = {
    // Removes every pending comment that starts before the index. The later lines of a block
    // comment lose the indentation its first line had, but never more than their own leading
    // spaces. With the comment at column 5, a line of six spaces keeps two and a line of two keeps
    // none; indent then adds the new indentation.
    val taken = pending.dequeueAll(_.location.startPosition.index < index)
    taken.map(c => {
      val lines = c.text.split("\n", -1)
      (lines.head +: lines.tail.map(line => line.drop(math.min(c.location.startPosition.column - 1, line.takeWhile(_ == ' ').length)))).mkString("\n")
    })
  }

  /**
   * Each comment becomes a line of its own ahead of the node's text.
   */
  private def before(node: AstNode): String = commentsBefore(node.location().startPosition.index).map(_ + "\n").mkString

  /**
   * Takes what is still pending inside the node, so it must run after the node's children are
   * written; run earlier, it would take their comments too. Every caller builds the children
   * first.
   */
  private def endOf(node: AstNode): Seq[String] = commentsBefore(node.location().endPosition.index)

  /**
   * A negative number literal ranks with prefix minus, so `(-1).x` keeps its parentheses. A call
   * counts as INFIX_CALL only in the `a f b` form; otherwise it is POSTFIX, like selectors and
   * unary selectors.
   */
  private def level(node: AstNode): Int = node match {
    case BinaryOpNode(IsOpId, _, _) | _: RangeNode | _: PatternMatcherNode => INFIX
    case BinaryOpNode(AsOpId, _, _) => AS
    case BinaryOpNode(op, _, _) if BINARY.contains(op) => BINARY(op)
    case UnaryOpNode(NotOpId, _) => NOT
    case UnaryOpNode(MinusOpId | BangOpId, _) => PREFIX
    case NumberNode(value) if value.startsWith("-") => PREFIX
    case _: TernaryOpNode => INFIX_CALL
    case call: FunctionCallNode if infixForm(call) => INFIX_CALL
    case _: FunctionCallNode | _: NullSafeNode | _: NullUnSafeNode | _: ExistenceSelectorNode | _: BinaryOpNode | _: UnaryOpNode => POSTFIX
    case _ => PRIMARY
  }

  /**
    * The node as an operand that the parser reads at `min` or tighter; `tail` when nothing of the enclosing
    * expression follows it, as a lambda or an `if` takes all that follows.
    */
  private def expr(node: AstNode, min: Int = EXPR, tail: Boolean = true): String = {
    // A lambda or an `if` that is not at the tail is parenthesised whatever its level, and inside
    // parentheses a node is always at a tail. Example: `a + b` has level 9, so where `*` needs
    // level 10 it is written `(a + b)`.
    val open = node.isInstanceOf[FunctionNode] || node.isInstanceOf[IfNode]
    before(node) + (if (level(node) < min || (open && !tail)) "(" + write(node, tail = true) + ")" else write(node, tail))
  }

  private def write(node: AstNode, tail: Boolean): String = node match {
    case VariableReferenceNode(name, _) => name.name
    case NumberNode(value) => value
    case BooleanNode(value) => value
    case NullNode() => "null"
    case s: StringNode => string(s)
    case StringInterpolationNode(elements) => elements.map({
      case s: StringNode => escape(s.value, '"')
      case e => "$(" + expr(e) + ")"
    }).mkString("\"", "", "\"")
    case RegexNode(regex) => "/" + regex.replace("/", "\\/") + "/"
    case t: TemporalLiteralNode => "|" + t.value + "|"
    case ArrayNode(elements) =>
      // The elements are written before endOf runs, so their comments are taken first. The array
      // stays on one line unless an element's text spans lines.
      val items = elements.map(expr(_))
      block("[", items, "]", items.exists(_.contains('\n')), endOf(node))
    // An object always puts one field on each line, each field preceded by its comments.
    case ObjectNode(elements) => block("{", elements.map(e => before(e) + objectElement(e)), "}", multiline = true, endOf(node))
    case BinaryOpNode(IsOpId, lhs, t: WeaveTypeNode) => expr(lhs, INFIX, tail = false) + " is " + wtype(t)
    case BinaryOpNode(AsOpId, lhs, t: WeaveTypeNode) => expr(lhs, AS, tail = false) + " as " + wtype(t)
    // The left side accepts the operator's own level and the right side one tighter, which keeps
    // left associativity. `a - b - c` needs no parentheses, while a right operand `b - c` is
    // written `a - (b - c)`. Only the right side can be the tail.
    case BinaryOpNode(op, lhs, rhs) if BINARY.contains(op) => expr(lhs, BINARY(op), tail = false) + " " + op.name + " " + expr(rhs, BINARY(op) + 1, tail)
    case BinaryOpNode(op, lhs, rhs) => selector(op, lhs, rhs)
    case UnaryOpNode(NotOpId, operand) => "not " + expr(operand, NOT, tail)
    case UnaryOpNode(MinusOpId, operand) =>
      val text = expr(operand, PREFIX, tail)
      // A minus before text that starts with `-` (a negative literal or another minus) adds
      // parentheses, giving `-(-1)` rather than `--1`.
      if (text.startsWith("-")) "-(" + text + ")" else "-" + text
    case UnaryOpNode(BangOpId, operand) => "!" + expr(operand, PREFIX, tail)
    case UnaryOpNode(AllAttributesSelectorOpId, of) => expr(of, POSTFIX, tail = false) + ".@"
    // A null-safe node has no syntax of its own, so the selector inside it is written as it
    // stands.
    case NullSafeNode(selector) => write(selector, tail)
    // A selector already at POSTFIX is written directly, without taking its pending comments here;
    // any other operand goes through expr. Then `!` follows.
    case NullUnSafeNode(selector) => (if (level(selector) == POSTFIX) write(selector, tail = false) else expr(selector, POSTFIX, tail = false)) + "!"
    case ExistenceSelectorNode(of) => expr(of, POSTFIX, tail = false) + "?"
    case call@FunctionCallNode(function, args) =>
      if (infixForm(call)) {
        // The left argument is read at INFIX_CALL and the right at EQUALITY, which keeps these
        // calls left-associative. `a f b g c` needs no parentheses, while a right argument `b g c`
        // is written `a f (b g c)`. infixForm has already checked that the function is a plain
        // name.
        expr(args.args.head, INFIX_CALL, tail = false) + " " + function.asInstanceOf[VariableReferenceNode].variable.name + " " + argument(args.args(1), tail)
      } else {
        expr(function, POSTFIX, tail = false) + args.args.map(expr(_)).mkString("(", ", ", ")")
      }
    case TernaryOpNode(ReplaceOpId, first, second, third) =>
      // Written `a replace b with c`; a `$` lambda in the second or third place is written as its
      // body.
      expr(first, INFIX_CALL, tail = false) + " replace " + argument(second, tail = false) + " with " + argument(third, tail)
    case FunctionNode(params, body, returnType) => parameters(params) + returnType.map(": " + wtype(_)).getOrElse("") + " -> " + expr(body)
    case IfNode(condition, ifExpr, elseExpr) => "if (" + expr(condition) + ") " + expr(ifExpr) + " else " + expr(elseExpr)
    case DoBlockNode(header, body) =>
      val lines = if (header.directives.isEmpty) Seq(expr(body)) else header.directives.map(directive) :+ "---" :+ expr(body)
      "do {\n" + (lines ++ endOf(node)).map(indent).mkString("\n") + "\n}"
    case PatternMatcherNode(lhs, patterns) =>
      // Each case goes on its own indented line after its comments. The comments left inside the
      // match come next, then the closing brace on a line of its own.
      expr(lhs, INFIX, tail = false) + " match {" + patterns.patterns.map(p => "\n" + indent(before(p) + pattern(p))).mkString + endOf(node).map("\n" + indent(_)).mkString + "\n}"
    // The end is read at ADDITIVE, so `a to b + 1` needs no parentheses but a nested range does:
    // `a to (b to c)`.
    case RangeNode(start, end) => expr(start, INFIX, tail = false) + " to " + expr(end, ADDITIVE, tail)
  }

  private def selector(op: BinaryOpIdentifier, lhs: AstNode, rhs: AstNode): String = (op, lhs) match {
    // A value selector whose left side is a descendants selector is written as the single step
    // `..name`.
    case (ValueSelectorOpId, UnaryOpNode(DescendantsSelectorOpId, of)) => expr(of, POSTFIX, tail = false) + ".." + name(rhs)
    case _ =>
      val base = expr(lhs, POSTFIX, tail = false)
      op match {
        case ValueSelectorOpId => base + "." + name(rhs)
        case MultiValueSelectorOpId => base + ".*" + name(rhs)
        case AttributeMultiValueSelectorOpId => base + ".*@" + name(rhs)
        case AttributeValueSelectorOpId => base + ".@" + name(rhs)
        case KeyValueSelectorOpId => base + ".&" + name(rhs)
        // A filter's `$` lambda is written as its body inside `[?( )]`.
        case FilterSelectorOpId => base + "[?(" + argument(rhs, tail = true) + ")]"
        case RangeSelectorOpId | DynamicSelectorOpId => base + "[" + expr(rhs) + "]"
      }
  }

  /**
    * The call is written `a f b` when it was (its arguments start where it starts), and when its second argument
    * is a lambda of `$`, which only that form gives; not when that argument uses a `$` of its own, which that
    * form would make a lambda of.
    */
  private def infixForm(call: FunctionCallNode): Boolean = (call.function, call.args.args) match {
    case (VariableReferenceNode(name, _), Seq(_, rhs)) if name.loader.isEmpty && !keyword(name.nameElements().head) =>
      // In `a f b` the argument list starts where the call starts, at `a`. In `f(a, b)` the call
      // starts at `f` and its arguments at `(`, so the two indices differ.
      implicitLambda(rhs) || (dollars(rhs) == 0 && call.args.location().startPosition.index == call.location().startPosition.index)
    case _ => false
  }

  /**
   * A call whose name is a keyword or a directive keyword never takes the `a f b` form.
   */
  private def keyword(word: String): Boolean = WeaveParser.KEYWORDS.contains(word) || WeaveParser.DIRECTIVE_KEYWORDS.contains(word)

  // The lambda the parser makes of an argument that uses `$`: its parameters are named `$`, `$$`, `$$$`.
  private def implicitLambda(node: AstNode): Boolean = node match {
    // A lambda with a declared return type does not count, even when its first parameter is `$`.
    case FunctionNode(params, _, None) => params.paramList.headOption.exists(_.variable.name == "$")
    case _ => false
  }

  private def dollars(node: AstNode): Int = node match {
    case _: FunctionNode => 0
    // Gives the length of the longest all-`$` name used, without looking into nested lambdas,
    // whose `$` belong to them. `$$ + x` gives 2 and `x + 1` gives 0.
    case VariableReferenceNode(NameIdentifier(name, None), _) if name.nonEmpty && name.forall(_ == '$') => name.length
    case other => (0 +: other.children().map(dollars)).max
  }

  /** An argument the parser makes a lambda of when it uses `$`: such a lambda is written as its body. */
  private def argument(node: AstNode, tail: Boolean): String = node match {
    // Both cases are read at EQUALITY, so an argument that is itself an infix call, a ternary,
    // `not`, `and`, `or` or `default` gets parentheses.
    case FunctionNode(_, body, _) if implicitLambda(node) => expr(body, EQUALITY, tail)
    case other => expr(other, EQUALITY, tail)
  }

  private def name(node: AstNode): String = node match {
    // Only name nodes are matched; a quoted key keeps its quotes through write.
    case NameNode(keyName, ns) => namespace(ns) + write(keyName, tail = true)
  }

  private def namespace(ns: Option[NamespaceNode]): String = ns.map(_.prefix.name + "#").getOrElse("")

  private def objectElement(element: AstNode): String = element match {
    case KeyValuePairNode(KeyNode(keyName, ns, attr), value) => namespace(ns) + write(keyName, tail = true) + attributes(attr) + ": " + expr(value)
    // A dynamic key is written in parentheses.
    case KeyValuePairNode(DynamicKeyNode(keyName, attr), value) => "(" + expr(keyName) + ")" + attributes(attr) + ": " + expr(value)
    // A conditional field is written `(key: value) if cond`. Any other element, such as a spread
    // object, stands alone in parentheses.
    case ConditionalNode(value: KeyValuePairNode, condition) => "(" + objectElement(value) + ") if " + expr(condition)
    case ConditionalNode(value, condition) => "(" + expr(value) + ") if " + expr(condition)
    case spread => "(" + expr(spread) + ")"
  }

  /**
   * Attributes follow the key as ` @(name: value, ...)`; with no attributes node, nothing is
   * written.
   */
  private def attributes(attr: Option[AttributesNode]): String = attr.map(_.attrs.map({
    case NameValuePairNode(key, value) => name(key) + ": " + expr(value)
    case ConditionalNode(NameValuePairNode(key, value), condition) => "(" + name(key) + ": " + expr(value) + ") if " + expr(condition)
  }).mkString(" @(", ", ", ")")).getOrElse("")

  private def pattern(p: PatternExpressionNode): String = {
    // A case that named no variable has `$` as its name, which is not written: `case is String`
    // rather than `case $ is String`.
    val named = if (p.name.name == "$") "" else p.name.name
    val head = p match {
      case DefaultPatternNode(_, _) => if (named.isEmpty) "else" else "case " + named
      // The literal is read at PREFIX, so a negative number needs no parentheses.
      case LiteralPatternNode(literal, _, _) => "case " + (if (named.isEmpty) "" else named + ": ") + expr(literal, PREFIX, tail = false)
      case ExpressionPatternNode(condition, _, _) => "case " + named + " if " + expr(condition, EXPR, tail = false)
      case TypePatternNode(t, _, _) => "case " + (if (named.isEmpty) "" else named + " ") + "is " + wtype(t)
      case RegexPatternNode(regex, _, _) => "case " + (if (named.isEmpty) "" else named + " ") + "matches " + expr(regex, EXPR, tail = false)
    }
    head + " -> " + expr(p.onMatch)
  }

  /**
   * Comments before the directive come first, then its annotations, each followed by a space, then
   * the directive itself.
   */
  private def directive(d: DirectiveNode): String = before(d) + d.codeAnnotations.map(annotation(_) + " ").mkString + (d match {
    case VersionDirective(major, minor, _) => s"%dw $major.$minor"
    case OutputDirective(mime, options, _) => "output " + mime.mime + directiveOptions(options)
    case InputDirective(variable, mime, options, _) => "input " + variable.name + " " + mime.mime + directiveOptions(options)
    // With no listed elements the module is imported whole, with an optional alias; otherwise the
    // form is `import a as b, c from module`.
    case ImportDirective(module, alias, Seq(), _) => "import " + module + alias.map(" as " + _.name).getOrElse("")
    case ImportDirective(module, _, elements, _) =>
      "import " + elements.map(e => e.elementName.name + e.alias.map(" as " + _.name).getOrElse("")).mkString(", ") + " from " + module
    case VarDirective(variable, value, t, _) => "var " + variable.name + t.map(": " + wtype(_)).getOrElse("") + " = " + expr(value)
    // A function directive is written from the lambda it holds: `fun name(params): T = body`.
    case FunctionDirectiveNode(variable, FunctionNode(params, body, returnType), _) =>
      "fun " + variable.name + parameters(params) + returnType.map(": " + wtype(_)).getOrElse("") + " = " + expr(body)
    case TypeDirective(variable, t, _) => "type " + variable.name + " = " + wtype(t)
    case NamespaceDirective(prefix, uri, _) => "ns " + prefix.name + " " + uri.value
    case AnnotationDirectiveNode(variable, params, _) => "annotation " + variable.name + parameters(params)
  })

  private def directiveOptions(options: Seq[DirectiveOption]): String = {
    // The first option is preceded by a space and the rest are joined by `, `, giving ` a=1, b=2`.
    // With no options, nothing is written.
    options.map(option => option.name.name + "=" + expr(option.value, PREFIX, tail = false)).mkString(if (options.isEmpty) "" else " ", ", ", "")
  }

  private def annotation(a: AnnotationNode): String = {
    "@" + a.name.name + a.args.map(_.args.map(arg => arg.name.name + " = " + expr(arg.value)).mkString("(", ", ", ")")).getOrElse("")
  }

  private def parameters(params: FunctionParameters): String = params.paramList.map(p => {
    // Each parameter is written `annotations name: Type = default`, with the type and default only
    // when present.
    p.codeAnnotations.map(annotation(_) + " ").mkString + p.variable.name + p.wtype.map(": " + wtype(_)).getOrElse("") + p.defaultValue.map(" = " + expr(_)).getOrElse("")
  }).mkString("(", ", ", ")")

  private def wtype(t: WeaveTypeNode): String = t match {
    case TypeReferenceNode(variable, args, schema) =>
      // Type arguments follow in `<...>`, and a schema, when present, follows after a space.
      variable.name + args.map(_.map(wtype).mkString("<", ", ", ">")).getOrElse("") + schema.map(" " + write(_, tail = true)).getOrElse("")
    case ObjectTypeNode(properties, close) =>
      val fields = properties.map(wtype).mkString(", ")
      // A closed object type is written `{|...|}` and an open one `{...}`.
      if (close) "{|" + fields + "|}" else "{" + fields + "}"
    // The optional mark comes before the repeated mark: `a?*: String`.
    case KeyValueTypeNode(key, value, repeated, optional, _) => wtype(key) + (if (optional) "?" else "") + (if (repeated) "*" else "") + ": " + wtype(value)
    case KeyTypeNode(keyName, _) => wtype(keyName)
    // A name that is not a plain identifier, such as `my-key`, is written as a quoted string. A
    // missing name is written `_`.
    case NameTypeNode(value, ns) => namespace(ns) + value.map(v => if (identifier(v)) v else string(QuotedStringNode(v))).getOrElse("_")
    case UnionTypeNode(of) => of.map(member).mkString(" | ")
    case IntersectionTypeNode(of) => of.map(member).mkString(" & ")
    case FunctionTypeNode(args, returnType) => args.map(wtype).mkString("(", ", ", ")") + " -> " + wtype(returnType)
    case FunctionParameterTypeNode(variable, valueType, optional) => variable.map(_.name + (if (optional) "?" else "") + ": ").getOrElse("") + wtype(valueType)
    case LiteralTypeNode(value) => expr(value)
  }

  // A function type takes the unions after it as its result type, and a union the members after it.
  private def member(t: WeaveTypeNode): String = t match {
    // Example: a union of `A` and the intersection of `B` and `C` is written `A | (B & C)`.
    case _: FunctionTypeNode | _: UnionTypeNode | _: IntersectionTypeNode => "(" + wtype(t) + ")"
    case _ => wtype(t)
  }

  private def identifier(text: String): Boolean = {
    // `_` alone is excluded because it is how a missing name is written. `a1` and `_x` pass; `1a`
    // and `my-key` do not.
    text != "_" && text.headOption.exists(c => Character.isLetter(c) || c == '_') && text.forall(c => Character.isLetterOrDigit(c) || c == '_')
  }

  /**
   * A string with no quote character is written raw, without escaping.
   */
  private def string(s: StringNode): String = s.quotedBy.map(quote => quote + escape(s.value, quote) + quote).getOrElse(s.value)

  private def escape(text: String, quote: Char): String = text.indices.map(i => text(i) match {
    case '\\' => "\\\\"
    case '\n' => "\\n"
    case '\t' => "\\t"
    case '\r' => "\\r"
    case '\b' => "\\b"
    case '\f' => "\\f"
    case c if c == quote => "\\" + c
    // `$(` and `$name` would start an interpolation.
    case '$' if i + 1 < text.length && (text(i + 1) == '(' || Character.isLetter(text(i + 1)) || text(i + 1) == '_') => "\\$"
    case c => c.toString
  }).mkString

  private def block(open: String, items: Seq[String], close: String, multiline: Boolean, end: Seq[String]): String = {
    // An empty block with no comments gives `[]`. A multiline element or a comment at the end puts
    // every item on its own indented line, joined by commas, with the comments after them;
    // otherwise the block is `[1, 2]`. The filter drops the empty item text, so a block holding
    // only comments has no blank line.
    if (items.isEmpty && end.isEmpty) open + close
    else if (multiline || end.nonEmpty) open + "\n" + (items.map(indent).mkString(",\n") +: end.map(indent)).filter(_.nonEmpty).mkString("\n") + "\n" + close
    else items.mkString(open, ", ", close)
  }

  /**
   * Empty lines, including a final one kept by the -1 split, get no trailing spaces.
   */
  private def indent(text: String): String = text.split("\n", -1).map(line => if (line.isEmpty) line else "  " + line).mkString("\n")
}

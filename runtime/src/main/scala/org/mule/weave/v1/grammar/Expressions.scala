package org.mule.weave.v1.grammar

import org.mule.weave.v1.parser.ParserPosition
import org.mule.weave.v1.parser.ast._
import org.mule.weave.v1.parser.ast.conditional.{DefaultNode, UnlessNode, WhenNode}
import org.mule.weave.v1.parser.ast.functions.FunctionCallNode
import org.mule.weave.v1.parser.ast.logical.{AndNode, OrNode}
import org.mule.weave.v1.parser.ast.patterns.{PatternMatcherNode, PatternOptions}
import org.mule.weave.v1.parser.ast.structure.{FunctionNode, FunctionParameter, UsingNode}
import org.parboiled2.{CharPredicate, Parser, Rule, Rule1}
import org.parboiled2.support.hlist.{::, HNil}

/**
  * Defines all the grammar rules for the all the different types of expressions
  * Note that there are some rules that are re-defined in different level to allow to define different precedence
  * when parsing
  */
trait Expressions extends PositionTracking with Tokens with Literals with Functions with Values with Patterns {

  // Rules and values such as valueStack and test come from the parboiled2 Parser this trait must
  // be mixed into.
  this: Parser with OperatorManager =>

  // The valid characters for an operator name
  val OperatorChar = CharPredicate.Alpha ++ '+' ++ '-'

  /**
    * Defines how a match node should be created. The parser action is taking the lhs expressions and the rhs pattern
    * matcher
    */
  val createMatchNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    // Parameter order mirrors the value stack. lhs was pushed by the enclosing rule before
    // pushPosition, and rhs was pushed after it, so reordering these parameters breaks every ~>
    // that uses this shape.
    val node = new BinaryOpNode(MatchOpId, lhs, rhs)
    // Returning position :: node leaves the start position under the new node, which is the pair
    // injectPosition expects next.
    position :: node :: HNil
  }

  /**
    * Defines how a match node should be created. The parser action is taking the lhs expressions and the rhs pattern
    * matcher
    */
  val createPatternsMatchNode = (lhs: ValueNode, position: ParserPosition, rhs: PatternOptions) => {
    val node = new PatternMatcherNode(lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a replace expression should be created
    */
  val createReplaceNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode, withFun: FunctionNode) => {
    val node = new TernaryOpNode(ReplaceOpId, lhs, rhs, withFun)
    position :: node :: HNil
  }

  /**
    * Defines how an and node should be created
    */
  val createAndNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new AndNode(lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how an or node should be created
    */
  val createOrNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new OrNode(lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how an equals node should be created
    */
  val createEqNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(EqOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a similar node should be created
    */
  val createSimilarNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(SimilarOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how an is node should be created
    */
  val createIsNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(IsOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a not equals node should be created
    */
  val createNotEqNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(NotEqOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a greater than node should be created
    */
  val createGreaterThanNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(GreaterThanOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a less than node should be created
    */
  val createLessThanNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(LessThanOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a less than or equal node should be created
    */
  val createLessOrEqualThanNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(LessOrEqualThanOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a  greater than or equal node should be created
    */
  val createGreaterOrEqualThanNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(GreaterOrEqualThanOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how an addition node should be created
    */
  val createAdditionNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(AdditionOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a subtraction node should be created
    */
  val createSubtractionNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(SubtractionOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a right shift node should be created
    */
  val createRightShiftNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(RightShiftOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a division node  should be created
    */
  val createDivisionNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(DivisionOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a multiplication node  should be created
    */
  val createMultiplicationNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(MultiplicationOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a as node should  be created
    */
  val createAsNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new BinaryOpNode(AsOpId, lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how a default node should be created
    */
  val createDefaultNode = (lhs: ValueNode, position: ParserPosition, rhs: ValueNode) => {
    val node = new DefaultNode(lhs, rhs)
    position :: node :: HNil
  }

  /**
    * Defines how an unless node should be created
    */
  val createUnlessNode = (expr: ValueNode, position: ParserPosition, condition: ValueNode, otherwise: ValueNode) => {
    val node = new UnlessNode(expr, condition, otherwise)
    position :: node :: HNil
  }

  /**
    * Defines how a when node should be created
    */
  val createWhenNode = (expr: ValueNode, position: ParserPosition, condition: ValueNode, otherwise: ValueNode) => {
    val node = new WhenNode(expr, condition, otherwise)
    position :: node :: HNil
  }

  /**
    * Defines how a custom binary operator node should be created
    */
  val createBinaryNode = (left: ValueNode, position: ParserPosition, opName: String, right: ValueNode) => {
    val node = new BinaryOpNode(new UserDefinedBinaryOpIdentifier(opName), left, right)
    position :: node :: HNil
  }

  /**
    * Defines how a negation node should be created
    */
  val createNotNode: (ValueNode) => UnaryOpNode = (expr: ValueNode) => {
    // Takes only the operand. The position pushed by negatedExpr stays beneath the result, so
    // injectPosition still gets position and node.
    new UnaryOpNode(NotOpId, expr)
  }

  val createMinusNode: (ValueNode) => UnaryOpNode = (expr: ValueNode) => {
    new UnaryOpNode(MinusOpId, expr)
  }

  val createTypeOfNode: (ValueNode) => UnaryOpNode = (expr: ValueNode) => {
    new UnaryOpNode(TypeOfOpId, expr)
  }

  val createUsingNode: (Seq[FunctionParameter], ValueNode) => UsingNode =
    (vars: Seq[FunctionParameter], expr: ValueNode) => {
      new UsingNode(vars, expr)
    }

  /**
   * No lhs here: the position is the first value on the stack for a unary operator, followed by
   * its name and operand.
   */
  val createUnaryNode = (position: ParserPosition, opName: String, right: ValueNode) => {
    val node = new UnaryOpNode(new UserDefinedUnaryOpIdentifier(opName), right)
    position :: node :: HNil
  }

  /**
    * It all starts with an expression, this is the top level expression rule
    */
  def expr: Rule1[ValueNode] = rule {
    // when and unless attach only here, after a complete highLevelExpr, so they bind looser than
    // every other operator.
    highLevelExpr ~ (fws ~ (whenSubExpr | unlessSubExpr)).?
  }

  /**
    * The enclosed expression  rule is used when an expression is define between parenthesis
    */
  def enclosedExpr: Rule1[ValueNode] = rule {
    parenStart ~ expr ~ parenEnd ~> ((selectorExpr: ValueNode) => enclosedExprModifier(selectorExpr))
  }

  /**
    * The when expression  defines a conditional when the pre-condition defined by when matches the
    * expression is evaluated, if not the otherwise is evaluated
    */
  def whenSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("when") {
    // After the when keyword, the cuts turn a missing condition or otherwise clause into a parse
    // error instead of backtracking to a plain expression.
    pushPosition ~ (whenKeyword ~!~ highLevelExpr ~!~ otherwiseSubExpr) ~> createWhenNode ~ injectPosition
  }

  /**
    * The unless subexpression  defines a conditional when the pre-condition defined by unless matches the
    * expression is evaluated
    */
  def unlessSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("unless") {
    pushPosition ~ (unlessKeyword ~!~ highLevelExpr ~!~ otherwiseSubExpr) ~> createUnlessNode ~ injectPosition
  }

  /**
    * Defines the usage of otherwise keyword for both when and unless
    */
  def otherwiseSubExpr: Rule1[ValueNode] = namedRule("otherwise") {
    // otherwise takes a full expr, so another when or unless can chain after it.
    fws ~!~ otherwiseKeyword ~!~ expr
  }

  /**
    * The high level expressions are the ones that define an OR expression  does not matter the precedence
    */
  def highLevelExpr: Rule1[ValueNode] = rule {
    // Each sub-rule consumes the node already on the stack and pushes a new one, so repetitions
    // fold left: "a default b default c" becomes default(default(a, b), c).
    booleanOrExpr ~ (fws ~ oneOrMore(replaceGroupSubExpr | matchGroupsSubExpr | defaultSubExpr | binaryOperator).separatedBy(fws)).?
  }

  /**
    * Defines a custom user operator that is a binary operator and has some precedence rules, this are the lowest
    * precedence among all the operators. Only the ones related to expressions modifiers like pattern matching,
    * replace or default like operations can have a lower precedence
    */
  def binaryOperator = namedRule("binaryOp") {
    // The right operand is a closure operator or a booleanOrExpr, so user-defined binary operators
    // bind looser than every built-in arithmetic, comparison and logical operator.
    pushPosition ~ (operatorName ~ testBinaryOperator ~!~ (clojureOperator | booleanOrExpr)) ~> createBinaryNode ~ injectPosition
  }

  def testBinaryOperator: Rule[HNil, HNil] = rule {
    // valueStack.peek is the name just pushed by operatorName. The test runs before the cut, so a
    // word that is not a registered binary operator fails here without committing, and
    // highLevelExpr can stop at that word instead of reporting an error.
    test(isBinaryOperatorIdentifier(valueStack.peek.toString))
  }

  private def operatorName = rule {
    // clearSB runs first because the string builder is shared, and a name left over from an
    // earlier attempt would otherwise be prefixed. The trailing fws is consumed but not appended,
    // so the pushed name holds only OperatorChar characters. atomic reports a failure at the start
    // of the name, not at the exact character where it broke.
    atomic(clearSB ~ OperatorChar ~ appendSB ~ zeroOrMore(OperatorChar ~ appendSB) ~ fws ~ push(sb.toString.trim()))
  }

  /**
    * This expression defines the match operator and the usage of it
    */
  def matchGroupsSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("match") {
    // Patterns are tried before a plain expression on the right of match.
    pushPosition ~ (matchKeyword ~!~ (patterns ~> createPatternsMatchNode | expr ~> createMatchNode)) ~ injectPosition
  }

  /**
    * This expression defines the replace operator and the usage of it. Replace has higher precedence than match
    */
  def replaceGroupSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("replace") {
    // The replaced part is a full expr, and the with clause that follows is mandatory.
    pushPosition ~ (replaceKeyword ~!~ expr) ~ withGroupSubExpr ~> createReplaceNode ~ injectPosition
  }

  def withGroupSubExpr = namedRule("with") {
    // This has no cut: fws and the with keyword can still backtrack.
    fws ~ withKeyword ~ (clojureOperator | clojureAnonymous)
  }

  /**
    * Defines an operand for an OR operator. The AND operator has higher precedece than OR
    */
  def booleanAndExpr: Rule1[ValueNode] = rule {
    equalityExpr ~ (fws ~ oneOrMore(andSubExpr).separatedBy(fws)).?
  }

  /**
    * Defines the and operation and its right side operand
    */
  def andSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("and") {
    pushPosition ~ (andKeyword ~!~ equalityExpr) ~> createAndNode ~ injectPosition
  }

  /**
    * Defines the OR expression, whose operands are AND expressions
    */
  override def booleanOrExpr: Rule1[ValueNode] = rule {
    booleanAndExpr ~ (fws ~ oneOrMore(orSubExpr).separatedBy(fws)).?
  }

  /**
    * Defines the or operation and its right side operand
    */
  def orSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("or") {
    pushPosition ~ (orKeyword ~!~ booleanAndExpr) ~> createOrNode ~ injectPosition
  }

  /**
    * This expressions applies a not over an expression, is a high precedence operator returning boolean.
    */
  def negatedExpr: Rule1[ValueNode] = namedRule("not") {
    // The operand is a whole booleanOrExpr, so "not a and b" negates (a and b), not just a.
    pushPosition ~ (notKeyword ~!~ booleanOrExpr) ~> createNotNode ~ injectPosition
  }

  /**
    * The equality expression define how to evaluate a eq operator and other with lower precedence
    */
  def equalityExpr: Rule1[ValueNode] = rule {
    relationalExpr ~ (ws ~ oneOrMore(equalSubExpr | notEqualSubExpr | similarSubExpr).separatedBy(ws)).?
  }

  /**
    * The relational expression are the ones that compare numbers
    */
  def relationalExpr: Rule1[ValueNode] = rule {
    // "<=" and ">=" are tried before "<" and ">" so that "a <= b" is not read as "<" followed by a
    // stray "=".
    additiveExpr ~ (ws ~ oneOrMore(lessOrEqualThanSubExpr | greaterOrEqualThanSubExpr | greaterThanSubExpr | lessThanSubExpr | isSubExpr).separatedBy(ws)).?
  }

  def isSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("is") {
    // The right side must be a trait or type literal; an arbitrary expression is not accepted.
    pushPosition ~ (isKeyword ~!~ (traitLiteral | typeLiteral)) ~> createIsNode ~ injectPosition
  }

  def equalSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("==") {
    // Both sides are relational expressions, and chains fold left: "a == b != c" becomes !=(==(a,
    // b), c).
    pushPosition ~ (equals ~!~ relationalExpr) ~> createEqNode ~ injectPosition
  }

  def similarSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("~=") {
    pushPosition ~ (similar ~!~ relationalExpr) ~> createSimilarNode ~ injectPosition
  }

  def notEqualSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("!=") {
    pushPosition ~ (notEquals ~!~ relationalExpr) ~> createNotEqNode ~ injectPosition
  }

  def greaterThanSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule(">") {
    pushPosition ~ (greaterThan ~!~ additiveExpr) ~> createGreaterThanNode ~ injectPosition
  }

  def lessThanSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("<") {
    pushPosition ~ (lessThan ~!~ additiveExpr) ~> createLessThanNode ~ injectPosition
  }

  def lessOrEqualThanSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("<=") {
    pushPosition ~ (lessOrEqualThan ~!~ additiveExpr) ~> createLessOrEqualThanNode ~ injectPosition
  }

  def greaterOrEqualThanSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule(">=") {
    pushPosition ~ (greaterOrEqualThan ~!~ additiveExpr) ~> createGreaterOrEqualThanNode ~ injectPosition
  }

  /**
    * Defines the plus operator
    */
  def plusSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("+") {
    pushPosition ~ (plus ~!~ multiplicativeExpr) ~> createAdditionNode ~ injectPosition
  }

  /**
    * Defines the minus operator
    */
  def minusSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("-") {
    pushPosition ~ (minus ~!~ multiplicativeExpr) ~> createSubtractionNode ~ injectPosition
  }

  /**
    * Defines the right shift operator
    */
  def rightShiftSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule(">>") {
    pushPosition ~ (rightShift ~!~ multiplicativeExpr) ~> createRightShiftNode ~ injectPosition
  }

  /**
    * The additive expression evaluates both addition and subtraction binary operations.
    */
  def additiveExpr: Rule1[ValueNode] = rule {
    multiplicativeExpr ~ (ws ~ oneOrMore(plusSubExpr | minusSubExpr | rightShiftSubExpr).separatedBy(ws)).?
  }

  /**
    * Defines the multiplication operator
    */
  def multiplicationSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("*") {
    pushPosition ~ (multiply ~!~ coerceExpr) ~> createMultiplicationNode ~ injectPosition
  }

  /**
    * Defines the division operator
    */
  def divisionSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("/") {
    pushPosition ~ (divide ~!~ coerceExpr) ~> createDivisionNode ~ injectPosition
  }

  /**
    * Defines both the multiplication and division operation
    */
  def multiplicativeExpr: Rule1[ValueNode] = rule {
    coerceExpr ~ (ws ~ oneOrMore(multiplicationSubExpr | divisionSubExpr).separatedBy(ws)).?
  }

  /**
    * Defines a unary minus operation, used to inverse the sign of an expression
    */
  def unaryMinusExpr: Rule1[ValueNode] = rule {
    // The !number lookahead makes "-5" parse as a negative number literal rather than unary minus
    // over 5. quiet keeps this rule out of error messages. The operand is a single unaryExpr,
    // so "-a + b" becomes (minus of a) + b.
    quiet(pushPosition ~ (minus ~ !number ~ unaryExpr) ~> createMinusNode ~ injectPosition)
  }

  /**
    * As operator defines the right side of a coerce operation
    */
  def asSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("as") {
    // The target is a type literal or a parenthesised expression; a bare identifier is not
    // accepted.
    pushPosition ~ (asKeyword ~!~ (typeLiteral | enclosedExpr)) ~> createAsNode ~ injectPosition
  }

  /**
    * Defines the default right side operand
    */
  def defaultSubExpr: Rule[ValueNode :: HNil, Nothing :: HNil] = namedRule("default") {
    pushPosition ~ (defaultKeyword ~!~ booleanOrExpr) ~> createDefaultNode ~ injectPosition
  }

  /**
    * Defines the type of operator over some type of expression
    */
  def typeOfExpr: Rule1[ValueNode] = namedRule("typeOf") {
    // As with not, typeOf applies to the whole booleanOrExpr that follows it.
    pushPosition ~ (typeOfKeyword ~!~ booleanOrExpr) ~> createTypeOfNode ~ injectPosition
  }

  /**
    * Defines the using operator over some expression
    */
  def usingExpr: Rule1[FunctionCallNode] = namedRule("using") {
    // At least one variable assignment is required between the parentheses, and the body is a
    // booleanOrExpr.
    pushPosition ~ (usingKeyword ~!~ parenStart) ~ oneOrMore(variableAssignment).separatedBy(arraySep) ~ parenEnd ~ ws ~ booleanOrExpr ~> createUsingNode ~ injectPosition
  }

  /**
    * Defines a coerce rule
    */
  def coerceExpr: Rule1[ValueNode] = rule {
    unaryExpr ~ (ws ~ oneOrMore(asSubExpr).separatedBy(ws)).?
  }

  /**
    * Defines a unary expression with the highest precedence like a unary minus, a negated expression or some value
    */
  def unaryExpr: Rule1[ValueNode] = rule {
    // Alternatives are tried in order. The keyword forms come before unaryOperator, and value is
    // last, so a word that fails testUnaryOperator is still parsed as a value.
    unaryMinusExpr | negatedExpr | typeOfExpr | usingExpr | unaryOperator | value
  }

  /**
    * Defines a custom user operator that is an unary operator
    */
  def unaryOperator = namedRule("unaryOp") {
    pushPosition ~ (operatorName ~ testUnaryOperator ~!~ booleanOrExpr) ~> createUnaryNode ~ injectPosition
  }

  def testUnaryOperator: Rule[HNil, HNil] = rule {
    // Same check as testBinaryOperator, but against the unary operator table, so one name can be
    // accepted in one position and rejected in the other.
    test(isUnaryOperatorIdentifier(valueStack.peek.toString))
  }

}

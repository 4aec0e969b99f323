package org.mule.weave.v2.grammar

/**
  * Represents an operator identifier
  */
trait OpIdentifier {
  /**
   * Labels are not unique: "-" names both MinusOpId and SubtractionOpId, so an operator is told
   * apart by its arity trait and instance, not by name alone.
   */
  val name: String
}

/**
  * Represents an unary operator identifier
  */
trait UnaryOpIdentifier extends OpIdentifier

/**
  * Represents a binary operator identifier
  */
trait BinaryOpIdentifier extends OpIdentifier

/**
  * Represents a ternary operator identifier
  */
trait TernaryOpIdentifier extends OpIdentifier

/**
  * Extension point to support user defined unary operators
  *
  * @param name the operator name
  */
class UserDefinedUnaryOpIdentifier(val name: String) extends UnaryOpIdentifier

/**
  * Extension point to support user defined binary operators
  *
  * @param name operator name
  */
class UserDefinedBinaryOpIdentifier(val name: String) extends BinaryOpIdentifier

/**
  * Extension point to support user defined ternary operators
  *
  * @param name operator name
  */
class UserDefinedTernaryOpIdentifier(val name: String) extends TernaryOpIdentifier

/**
 * Not sealed, so other files may extend it; only the three arity subclasses below are sealed.
 */
abstract class BuiltInOpIdentifier(val name: String) extends OpIdentifier

/**
 * Sealed: every built-in unary id must be declared in this file, which lets matches over them be
 * checked for exhaustiveness.
 */
sealed abstract class BuiltInUnaryOpIdentifier(name: String) extends BuiltInOpIdentifier(name) with UnaryOpIdentifier

sealed abstract class BuiltInBinaryOpIdentifier(name: String) extends BuiltInOpIdentifier(name) with BinaryOpIdentifier

sealed abstract class BuiltInTernaryOpIdentifier(name: String) extends BuiltInOpIdentifier(name) with TernaryOpIdentifier

object TypeOfOpId extends BuiltInUnaryOpIdentifier("typeOf")

/**
 * Shares the name "-" with SubtractionOpId; match on this object, not on the string.
 */
object MinusOpId extends BuiltInUnaryOpIdentifier("-")

/**
 * Several selector names are readable labels rather than source tokens, and "(.^)" also appears in
 * SchemaValueSelectorOpId.
 */
object AllSchemaSelectorOpId extends BuiltInUnaryOpIdentifier("All Schema Selector (.^)")

object DescendantsSelectorOpId extends BuiltInUnaryOpIdentifier("Descendants Selector ..")

object AllAttributesSelectorOpId extends BuiltInUnaryOpIdentifier("All Attribute Selector (.@)")

object NotOpId extends BuiltInUnaryOpIdentifier("not")

/**
 * The prefix `!`: the same negation as `not`, but it binds tighter (it is a unary operator, `not` sits
 * between equality and `and`).
 */
object BangOpId extends BuiltInUnaryOpIdentifier("!")

object EqOpId extends BuiltInBinaryOpIdentifier("==")

object NotEqOpId extends BuiltInBinaryOpIdentifier("!=")

object AdditionOpId extends BuiltInBinaryOpIdentifier("+")

object SubtractionOpId extends BuiltInBinaryOpIdentifier("-")

object DivisionOpId extends BuiltInBinaryOpIdentifier("/")

object MultiplicationOpId extends BuiltInBinaryOpIdentifier("*")

object GreaterThanOpId extends BuiltInBinaryOpIdentifier(">")

object GreaterOrEqualThanOpId extends BuiltInBinaryOpIdentifier(">=")

object LessThanOpId extends BuiltInBinaryOpIdentifier("<")

object LessOrEqualThanOpId extends BuiltInBinaryOpIdentifier("<=")

object RightShiftOpId extends BuiltInBinaryOpIdentifier(">>")

object DynamicSelectorOpId extends BuiltInBinaryOpIdentifier("Dynamic Selector")

object SchemaValueSelectorOpId extends BuiltInBinaryOpIdentifier("Schema Value Selector (.^)")

object ValueSelectorOpId extends BuiltInBinaryOpIdentifier("Value Selector")

object AttributeValueSelectorOpId extends BuiltInBinaryOpIdentifier("Attribute selector (.@)")

object AttributeMultiValueSelectorOpId extends BuiltInBinaryOpIdentifier(".*@")

object FilterSelectorOpId extends BuiltInBinaryOpIdentifier("Filter Selector ([?()])")

object MultiValueSelectorOpId extends BuiltInBinaryOpIdentifier("MultiValue Selector (.*)")

object RangeSelectorOpId extends BuiltInBinaryOpIdentifier("Range Selector")

object IsOpId extends BuiltInBinaryOpIdentifier("is")

object AsOpId extends BuiltInBinaryOpIdentifier("as")

object MatchOpId extends BuiltInBinaryOpIdentifier("match")

object SimilarOpId extends BuiltInBinaryOpIdentifier("~=")

object AndOpId extends BuiltInBinaryOpIdentifier("and")

object OrOpId extends BuiltInBinaryOpIdentifier("or")

object ConcatOpId extends BuiltInBinaryOpIdentifier("++")

object RemoveOpId extends BuiltInBinaryOpIdentifier("--")

object DefaultOpId extends BuiltInBinaryOpIdentifier("default")

object KeyValueSelectorOpId extends BuiltInBinaryOpIdentifier("Key-Value Pair Selector (.&)")

/**
 * The only built-in ternary operator.
 */
object ReplaceOpId extends BuiltInTernaryOpIdentifier("replace")

package org.mule.weave.v2.model.values.math

import java.math.MathContext
import java.math.RoundingMode

/**
 * The language's one number kind: arbitrary precision, on BigDecimal. Integral results print with no
 * decimal part (`2.0 + 1` prints `3.0`, while `1 + 2` prints `3`): the scale written is kept.
 */
final class Number private (val value: BigDecimal) extends Ordered[Number] {

  def +(other: Number): Number = new Number(value + other.value)

  def -(other: Number): Number = new Number(value - other.value)

  def *(other: Number): Number = new Number(value * other.value)

  /**
   * Exact when the quotient ends (1 / 4 is 0.25), else 34 significant digits.
   */
  def /(other: Number): Number = {
    try {
      new Number(BigDecimal(value.bigDecimal.divide(other.value.bigDecimal)))
    } catch {
      case _: ArithmeticException => new Number(BigDecimal(value.bigDecimal.divide(other.value.bigDecimal, Number.DIVISION)))
    }
  }

  def unary_- : Number = new Number(-value)

  def abs: Number = new Number(value.abs)

  def isWhole: Boolean = value.isWhole

  def toInt: Int = value.toInt

  def toLong: Long = value.toLong

  def toDouble: Double = value.toDouble

  def toBigDecimal: BigDecimal = value

  override def compare(that: Number): Int = value.compare(that.value)

  /**
   * 1 and 1.0 are the same number.
   */
  override def equals(other: Any): Boolean = other match {
    case n: Number => value.compare(n.value) == 0
    case _         => false
  }

  override def hashCode(): Int = value.bigDecimal.stripTrailingZeros().hashCode()

  override def toString: String = value.bigDecimal.toPlainString
}

object Number {

  private val DIVISION = new MathContext(34, RoundingMode.HALF_EVEN)

  val zero: Number = Number(0)

  def apply(value: Int): Number = new Number(BigDecimal(value))

  def apply(value: Long): Number = new Number(BigDecimal(value))

  /**
   * Through the double's shortest text, so 0.1 stays 0.1.
   */
  def apply(value: Double): Number = new Number(BigDecimal(value))

  def apply(value: BigDecimal): Number = new Number(value)

  def apply(value: BigInt): Number = new Number(BigDecimal(value))

  def apply(value: java.math.BigDecimal): Number = new Number(BigDecimal(value))

  /**
   * Parses the language's number literals (`1`, `-2.5`, `1e3`); throws NumberFormatException otherwise.
   */
  def apply(value: String): Number = new Number(BigDecimal(value.trim))
}

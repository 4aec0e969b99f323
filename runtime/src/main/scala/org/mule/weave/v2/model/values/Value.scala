package org.mule.weave.v2.model.values

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.LocationCapable

/**
 * A value of the language. It may be lazy (a reader's value is read when evaluated), so everything
 * goes through the evaluation context.
 */
trait Value[+T] extends LocationCapable {

  def evaluate(implicit ctx: EvaluationContext): T

  def valueType(implicit ctx: EvaluationContext): Type

  /**
   * The schema (`{format: "yyyy"}`, `{encoding: ...}`) the value carries, if any.
   */
  def schema(implicit ctx: EvaluationContext): Option[Schema] = None

  /**
   * A copy that no longer depends on its source (stream, cursor); primitive values are already so.
   */
  def materialize(implicit ctx: EvaluationContext): Value[T] = this

  def eagerMaterialize(implicit ctx: EvaluationContext): Value[T] = materialize

  /**
   * Same base type and same content; structures refine it.
   */
  def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    (this eq value) || ((valueType.baseType eq value.valueType.baseType) && evaluate == value.evaluate)
  }

  /**
   * `~=`: equal, or equal once the other side is coerced to this value's type ("1" ~= 1).
   */
  def isSimilarTo(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    equals(value) || isSimilarValue(value)
  }

  protected def isSimilarValue(value: Value[_ >: T])(implicit ctx: EvaluationContext): Boolean = {
    try {
      equals(valueType.baseType.coerce(value))
    } catch {
      case _: ExecutionException => false
    }
  }

  /**
   * Negative, zero or positive as this value sorts before, with or after the other one.
   */
  def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = {
    throw new UnableToCompareException(location(), valueType)
  }

  def hashCode(implicit ctx: EvaluationContext): Int = evaluate.hashCode()
}

/**
 * Marks values whose content is a single JVM value (string, number, date …).
 */
trait PrimitiveValue

/**
 * The default value of a function parameter, built on demand for each call.
 */
trait ValueProvider {
  def value(implicit ctx: EvaluationContext): Value[_]
}

object ValueProvider {
  def apply(v: Value[_]): ValueProvider = new ValueProvider {
    override def value(implicit ctx: EvaluationContext): Value[_] = v
  }
}

class UnableToCompareException(val location: Location, val valueType: Type) extends RuntimeException with ExecutionException {
  override def message: String = s"Unable to compare values of type ${valueType.name}"
}

object ValuesHelper {
  val emptyArray: Array[Value[_]] = Array()

  def array(values: Value[_]*): Array[Value[_]] = values.toArray
}

/**
 * A value with a fixed content and location, as most primitive values are once built.
 */
abstract class SimpleValue[T](val value: T, locationCapable: LocationCapable, maybeSchema: Option[Schema]) extends Value[T] {
  override def evaluate(implicit ctx: EvaluationContext): T = value

  override def location(): Location = locationCapable.location()

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema

  override def toString: String = String.valueOf(value)
}

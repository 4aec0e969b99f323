package org.mule.weave.v2.model.types

import java.net.URI
import java.time._
import java.time.temporal.TemporalAmount

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.coercion._
import org.mule.weave.v2.parser.location.LocationCapable

import scala.util.matching.Regex

/**
 * A runtime type: what `typeOf` answers and what `as` and function parameters coerce to. T is the
 * JVM content of its values, V the kind of value a coercion gives.
 */
trait Type {

  type T

  type V <: Value[T]

  def name: String

  /**
   * The built-in type a user type (`type Id = String {format: …}`) rests on.
   */
  def baseType(implicit ctx: EvaluationContext): Type = this

  def schema(implicit ctx: EvaluationContext): Option[Schema] = None

  /**
   * Where a value could be taken as several types (a union, an overload), the heavier one wins.
   */
  def weight: Int

  def coercer(implicit ctx: EvaluationContext): ValueCoercer[Value[_]]

  /**
   * Whether a value of this type is also of the given one (every type is an Any; a user type is its
   * base type).
   */
  def isInstanceOf(other: Type)(implicit ctx: EvaluationContext): Boolean = {
    (other eq AnyType) || (this eq other) || ((other.baseType eq other) && (baseType eq other)) || (this == other)
  }

  /**
   * True when the value already is of this type: no coercion needed.
   */
  def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = value.valueType.isInstanceOf(this)

  def coerce(value: Value[_])(implicit ctx: EvaluationContext): V = coerce(value, value)

  /**
   * Turns the value into one of this type, located at locationCapable; throws
   * UnsupportedTypeCoercionException (naming both types) when it can't.
   */
  def coerce(value: Value[_], locationCapable: LocationCapable)(implicit ctx: EvaluationContext): V = {
    coercer.coerce(value, this, locationCapable).asInstanceOf[V]
  }

  def coerceMaybe(value: Value[_])(implicit ctx: EvaluationContext): Option[V] = {
    try {
      Some(coerce(value))
    } catch {
      case _: org.mule.weave.v2.core.exception.ExecutionException => None
    }
  }

  def withSchema(schema: Option[Schema]): Type = {
    if (schema.isEmpty) this else ExtendedType(name, this, Some(SchemaValue(schema.get)))
  }

  override def toString: String = name
}

/**
 * The built-in types: each names itself and the coercer that builds its values.
 */
abstract class BaseType[C, VV <: Value[C]](val name: String, val weight: Int, theCoercer: ValueCoercer[Value[_]]) extends Type {
  type T = C
  type V = VV

  override def coercer(implicit ctx: EvaluationContext): ValueCoercer[Value[_]] = theCoercer
}

object AnyType extends BaseType[Any, Value[Any]]("Any", 0, AnyCoercer)

object NothingType extends BaseType[Any, Value[Any]]("Nothing", 0, NothingValueCoercer)

object NullType extends BaseType[Null, NullValue]("Null", 10, NullValueCoercer)

object StringType extends BaseType[CharSequence, StringValue]("String", 60, StringCoercer)

object NumberType extends BaseType[org.mule.weave.v2.model.values.math.Number, NumberValue]("Number", 70, NumberCoercer)

object BooleanType extends BaseType[Boolean, BooleanValue]("Boolean", 70, BooleanCoercer)

object ObjectType extends BaseType[ObjectSeq, ObjectValue]("Object", 50, ObjectCoercer)

object ArrayType extends BaseType[ArraySeq, ArrayValue]("Array", 50, ArrayCoercer)

object KeyType extends BaseType[QualifiedName, KeyValue]("Key", 40, KeyCoercer)

object NameType extends BaseType[QualifiedName, NameValue]("Name", 40, NameCoercer)

object AttributesType extends BaseType[NameSeq, AttributesValue]("Attributes", 40, SameTypeCoercer)

object KeyValuePairType extends BaseType[KeyValuePair, KeyValuePairValue]("KeyValuePair", 40, SameTypeCoercer)

object NameValuePairType extends BaseType[NameValuePair, NameValuePairValue]("NameValuePair", 40, NameValuePairCoercer)

object DateTimeType extends BaseType[ZonedDateTime, DateTimeValue]("DateTime", 80, TemporalCoercer)

object LocalDateTimeType extends BaseType[LocalDateTime, LocalDateTimeValue]("LocalDateTime", 80, TemporalCoercer)

object LocalDateType extends BaseType[LocalDate, LocalDateValue]("Date", 80, TemporalCoercer)

object TimeType extends BaseType[OffsetTime, TimeValue]("Time", 80, TemporalCoercer)

object LocalTimeType extends BaseType[LocalTime, LocalTimeValue]("LocalTime", 80, TemporalCoercer)

object TimeZoneType extends BaseType[ZoneId, TimeZoneValue]("TimeZone", 80, TemporalCoercer)

object PeriodType extends BaseType[TemporalAmount, PeriodValue]("Period", 80, PeriodCoercer)

object RegexType extends BaseType[Regex, RegexValue]("Regex", 60, RegexCoercer)

object RangeType extends BaseType[DWRange, RangeValue]("Range", 50, RangeCoercer)

object UriType extends BaseType[URI, UriValue]("Uri", 60, UriCoercer)

object BinaryType extends BaseType[org.mule.weave.v2.core.io.SeekableStream, BinaryValue]("Binary", 60, BinaryCoercer)

object FunctionType extends BaseType[Any, FunctionValue]("Function", 30, SameTypeCoercer)

object TypeType extends BaseType[Type, TypeValue]("Type", 30, SameTypeCoercer)

object SchemaType extends BaseType[Schema, SchemaValue]("Schema", 30, SameTypeCoercer)

object SchemaPropertyType extends BaseType[SchemaProperty, SchemaPropertyValue]("SchemaProperty", 30, SameTypeCoercer)

object NamespaceType extends BaseType[Namespace, NamespaceValue]("Namespace", 30, SameTypeCoercer)

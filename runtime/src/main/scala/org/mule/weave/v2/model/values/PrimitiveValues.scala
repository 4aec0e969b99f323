/*
 * Defines the value kinds for leaf content: numbers, booleans, null, keys and names, attribute and
 * pair wrappers, dates and times, regexes, URIs, types, schemas, namespaces and ranges. Each trait
 * fixes the JVM content type T and the runtime Type that valueType reports, and some also define
 * equality or ordering. Many companions build concrete values by mixing the trait into SimpleValue
 * with a location and an optional schema. Orderings coerce the other side to this value's type
 * first, so mixed operands compare after conversion, and a coercion that fails throws.
 */
package org.mule.weave.v2.model.values

import java.net.URI
import java.time._
import java.time.temporal.TemporalAmount

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.AttributesCapable
import org.mule.weave.v2.model.capabilities.DelegateLocationCapable
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.NameSeq
import org.mule.weave.v2.model.structure.NameValuePair
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.LocationCapable

import scala.util.matching.Regex

/**
 * Each overload delegates to CharSequenceValue with the same arguments.
 */
object StringValue {
  def apply(value: CharSequence, delegate: LocationCapable, schema: Option[Schema]): StringValue = CharSequenceValue(value, delegate, schema)

  def apply(value: CharSequence, delegate: LocationCapable): StringValue = CharSequenceValue(value, delegate)

  def apply(value: CharSequence): StringValue = CharSequenceValue(value)
}

trait NumberValue extends Value[Number] with PrimitiveValue {
  type T = Number

  override def valueType(implicit ctx: EvaluationContext): Type = NumberType

  /**
   * The other side is coerced, so 2 compared with "10" is -1.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.compare(NumberType.coerce(value).evaluate))
}

/**
 * The concrete number holds the given number together with its location and optional schema.
 */
object NumberValue {
  class DefaultNumberValue(v: Number, l: LocationCapable, s: Option[Schema]) extends SimpleValue[Number](v, l, s) with NumberValue

  def apply(value: Number, delegate: LocationCapable, schema: Option[Schema]): NumberValue = new DefaultNumberValue(value, delegate, schema)

  def apply(value: Number, delegate: LocationCapable): NumberValue = apply(value, delegate, None)

  /**
   * Numbers built without a location report UnknownLocationCapable; the Int, Long and Double
   * overloads wrap their input with Number first.
   */
  def apply(value: Number): NumberValue = apply(value, UnknownLocationCapable, None)

  def apply(value: Int): NumberValue = apply(Number(value))

  def apply(value: Long): NumberValue = apply(Number(value))

  def apply(value: Double): NumberValue = apply(Number(value))

  /**
   * Math.random returns a double in the range [0, 1).
   */
  def random(): NumberValue = apply(Number(Math.random()))
}

trait BooleanValue extends Value[Boolean] with PrimitiveValue {
  type T = Boolean

  override def valueType(implicit ctx: EvaluationContext): Type = BooleanType

  /**
   * false sorts before true.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(java.lang.Boolean.compare(evaluate, BooleanType.coerce(value).evaluate))
}

object BooleanValue {
  class DefaultBooleanValue(v: Boolean, l: LocationCapable, s: Option[Schema]) extends SimpleValue[Boolean](v, l, s) with BooleanValue

  /**
   * Shared instances with no location or schema; apply(Boolean) returns one of these instead of
   * allocating a new value.
   */
  val TRUE_BOOL: BooleanValue = new DefaultBooleanValue(true, UnknownLocationCapable, None)

  val FALSE_BOOL: BooleanValue = new DefaultBooleanValue(false, UnknownLocationCapable, None)

  def apply(value: Boolean): BooleanValue = if (value) TRUE_BOOL else FALSE_BOOL

  /**
   * A boolean that carries a location gets its own instance, so it can report where it came from.
   */
  def apply(value: Boolean, delegate: LocationCapable): BooleanValue = new DefaultBooleanValue(value, delegate, None)

  def apply(value: Boolean, delegate: LocationCapable, schema: Option[Schema]): BooleanValue = new DefaultBooleanValue(value, delegate, schema)
}

/**
 * The one null; null equals only null and sorts before everything.
 */
trait NullValue extends Value[Null] with PrimitiveValue {
  type T = Null

  override def valueType(implicit ctx: EvaluationContext): Type = NullType

  /**
   * Checks the other side's base type instead of coercing it: the result is 0 when that type is
   * Null and -1 otherwise. For example, null compared with 0 gives -1.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(if (value.valueType.baseType eq NullType) 0 else -1)

  /**
   * Every null hashes to 0, in line with all nulls comparing equal.
   */
  override def hashCode(implicit ctx: EvaluationContext): Int = 0

  override def toString: String = "null"
}

/**
 * The shared null with an unknown location; apply builds a null that reports the given location
 * instead.
 */
object NullValue extends NullValue with DelegateLocationCapable {
  override def delegate: LocationCapable = UnknownLocationCapable

  override def evaluate(implicit ctx: EvaluationContext): Null = null

  def apply(delegate: LocationCapable): NullValue = {
    val d = delegate
    new NullValue with DelegateLocationCapable {
      override def delegate: LocationCapable = d

      override def evaluate(implicit ctx: EvaluationContext): Null = null
    }
  }
}

/**
 * A field's key: a qualified name, with the attributes written on it (`a @(x: 1): …`).
 */
trait KeyValue extends Value[QualifiedName] with AttributesCapable with PrimitiveValue {
  type T = QualifiedName

  override def valueType(implicit ctx: EvaluationContext): Type = KeyType

  override def attributes(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = None

  /**
   * Keys match by local name and, when both have one, by namespace.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    // Only keys, names and strings can equal a key; any other kind returns false before coercion
    // is tried. Otherwise the other side is coerced to a Name and checked with
    // QualifiedName.matches. For example, key a equals the string "a" and also the name ns0#a.
    val other = value.valueType.baseType
    ((other eq KeyType) || (other eq NameType) || (other eq StringType)) && evaluate.matches(NameType.coerce(value).evaluate)
  }

  /**
   * Orders by local name only and ignores namespaces. The number is String.compareTo's difference,
   * not just -1, 0 or 1; for example, key b against "a" gives 1.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.name.compareTo(NameType.coerce(value).evaluate.name))

  /**
   * Evaluates with a null context, which works for MaterializedKeyValue because its evaluate
   * ignores the context.
   */
  override def toString: String = evaluate(null).toString
}

object KeyValue {

  /**
   * A key whose qualified name and attributes are fixed when it is constructed.
   */
  class MaterializedKeyValue(name: QualifiedName, override val delegate: LocationCapable, attrs: Option[Value[NameSeq]]) extends KeyValue with DelegateLocationCapable {
    override def evaluate(implicit ctx: EvaluationContext): QualifiedName = name

    override def attributes(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = attrs
  }

  val undefined: KeyValue = KeyValue("")

  def apply(name: String): KeyValue = apply(QualifiedName(name, None))

  def apply(name: String, namespace: Option[Namespace]): KeyValue = apply(QualifiedName(name, namespace))

  def apply(name: QualifiedName): KeyValue = new MaterializedKeyValue(name, UnknownLocationCapable, None)

  def apply(name: QualifiedName, delegate: LocationCapable): KeyValue = new MaterializedKeyValue(name, delegate, None)

  /**
   * The only overload that takes attributes; the location defaults to unknown.
   */
  def apply(name: QualifiedName, attributes: Option[Value[NameSeq]], delegate: LocationCapable = UnknownLocationCapable): KeyValue = new MaterializedKeyValue(name, delegate, attributes)
}

/**
 * An attribute's name.
 */
trait NameValue extends Value[QualifiedName] with PrimitiveValue {
  type T = QualifiedName

  override def valueType(implicit ctx: EvaluationContext): Type = NameType

  override def toString: String = evaluate(null).toString
}

object NameValue {
  class DefaultNameValue(v: QualifiedName, l: LocationCapable, s: Option[Schema]) extends SimpleValue[QualifiedName](v, l, s) with NameValue

  def apply(name: String): NameValue = apply(QualifiedName(name, None))

  def apply(name: QualifiedName): NameValue = new DefaultNameValue(name, UnknownLocationCapable, None)

  def apply(name: QualifiedName, delegate: LocationCapable, schema: Option[Schema] = None): NameValue = new DefaultNameValue(name, delegate, schema)
}

trait AttributesValue extends Value[NameSeq] {
  type T = NameSeq

  override def valueType(implicit ctx: EvaluationContext): Type = AttributesType

  /**
   * Equal only to another Attributes value with the same number of entries, equal pairwise in
   * order. So the same attributes written in a different order are unequal.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    (value.valueType.baseType eq AttributesType) && {
      // Both sides are read fully into sequences before they are compared.
      val left = evaluate.toIterator().toSeq
      val right = value.evaluate.asInstanceOf[NameSeq].toIterator().toSeq
      left.size == right.size && left.zip(right).forall(p => p._1.equals(p._2))
    }
  }
}

object AttributesValue {
  class DefaultAttributesValue(v: NameSeq, l: LocationCapable) extends SimpleValue[NameSeq](v, l, None) with AttributesValue

  def apply(attributes: NameSeq): AttributesValue = new DefaultAttributesValue(attributes, UnknownLocationCapable)

  def apply(attributes: NameSeq, delegate: LocationCapable): AttributesValue = new DefaultAttributesValue(attributes, delegate)
}

trait NameValuePairValue extends Value[NameValuePair] {
  type T = NameValuePair

  override def valueType(implicit ctx: EvaluationContext): Type = NameValuePairType

  /**
   * Equal only to another name-value pair, using the pair's own equals.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = (value.valueType.baseType eq NameValuePairType) && evaluate.equals(value.evaluate.asInstanceOf[NameValuePair])
}

object NameValuePairValue {
  class DefaultNameValuePairValue(v: NameValuePair, l: LocationCapable, s: Option[Schema]) extends SimpleValue[NameValuePair](v, l, s) with NameValuePairValue

  def apply(value: NameValuePair, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): NameValuePairValue = new DefaultNameValuePairValue(value, delegate, schema)
}

trait KeyValuePairValue extends Value[KeyValuePair] {
  type T = KeyValuePair

  override def valueType(implicit ctx: EvaluationContext): Type = KeyValuePairType

  /**
   * Equal only to another key-value pair, using the pair's own equals.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = (value.valueType.baseType eq KeyValuePairType) && evaluate.equals(value.evaluate.asInstanceOf[KeyValuePair])
}

object KeyValuePairValue {
  class DefaultKeyValuePairValue(v: KeyValuePair, l: LocationCapable, s: Option[Schema]) extends SimpleValue[KeyValuePair](v, l, s) with KeyValuePairValue

  def apply(value: KeyValuePair, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): KeyValuePairValue = new DefaultKeyValuePairValue(value, delegate, schema)
}

/**
 * Dates and times sort in time order; the other side is coerced to the same kind first.
 */
trait LocalDateTimeValue extends Value[LocalDateTime] with PrimitiveValue {
  type T = LocalDateTime

  override def valueType(implicit ctx: EvaluationContext): Type = LocalDateTimeType

  /**
   * The result is java.time's compareTo value, where only the sign has meaning.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.compareTo(LocalDateTimeType.coerce(value).evaluate))
}

object LocalDateTimeValue {
  class SimpleLocalDateTimeValue(v: LocalDateTime, l: LocationCapable, s: Option[Schema]) extends SimpleValue[LocalDateTime](v, l, s) with LocalDateTimeValue

  def apply(value: LocalDateTime): LocalDateTimeValue = new SimpleLocalDateTimeValue(value, UnknownLocationCapable, None)

  def apply(value: LocalDateTime, delegate: LocationCapable): LocalDateTimeValue = new SimpleLocalDateTimeValue(value, delegate, None)

  def apply(value: LocalDateTime, delegate: LocationCapable, schema: Option[Schema]): LocalDateTimeValue = new SimpleLocalDateTimeValue(value, delegate, schema)
}

trait TimeValue extends Value[OffsetTime] with PrimitiveValue {
  type T = OffsetTime

  override def valueType(implicit ctx: EvaluationContext): Type = TimeType

  /**
   * OffsetTime orders by the UTC instant first and then by local time, so 10:00+01:00 sorts before
   * 10:00Z.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.compareTo(TimeType.coerce(value).evaluate))
}

object TimeValue {
  def apply(value: OffsetTime): TimeValue = new DefaultTimeValue(value, UnknownLocationCapable, None)

  def apply(value: OffsetTime, delegate: LocationCapable): TimeValue = new DefaultTimeValue(value, delegate, None)

  def apply(value: OffsetTime, delegate: LocationCapable, schema: Option[Schema]): TimeValue = new DefaultTimeValue(value, delegate, schema)
}

trait LocalTimeValue extends Value[LocalTime] with PrimitiveValue {
  type T = LocalTime

  override def valueType(implicit ctx: EvaluationContext): Type = LocalTimeType

  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.compareTo(LocalTimeType.coerce(value).evaluate))
}

object LocalTimeValue {
  def apply(value: LocalTime): LocalTimeValue = new DefaultLocalTimeValue(value, UnknownLocationCapable, None)

  def apply(value: LocalTime, delegate: LocationCapable): LocalTimeValue = new DefaultLocalTimeValue(value, delegate, None)

  def apply(value: LocalTime, delegate: LocationCapable, schema: Option[Schema]): LocalTimeValue = new DefaultLocalTimeValue(value, delegate, schema)
}

trait TimeZoneValue extends Value[ZoneId] with PrimitiveValue {
  type T = ZoneId

  override def valueType(implicit ctx: EvaluationContext): Type = TimeZoneType

  /**
   * Zones are ordered by the text of their IDs, not by offset; for example, Europe/Paris sorts
   * before UTC.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = Number(evaluate.getId.compareTo(TimeZoneType.coerce(value).evaluate.getId))
}

object TimeZoneValue {
  class SimpleTimeZoneValue(v: ZoneId, l: LocationCapable, s: Option[Schema]) extends SimpleValue[ZoneId](v, l, s) with TimeZoneValue

  def apply(value: ZoneId): TimeZoneValue = new SimpleTimeZoneValue(value, UnknownLocationCapable, None)

  def apply(value: ZoneId, delegate: LocationCapable): TimeZoneValue = new SimpleTimeZoneValue(value, delegate, None)

  def apply(value: ZoneId, delegate: LocationCapable, schema: Option[Schema]): TimeZoneValue = new SimpleTimeZoneValue(value, delegate, schema)
}

trait PeriodValue extends Value[TemporalAmount] with PrimitiveValue {
  type T = TemporalAmount

  override def valueType(implicit ctx: EvaluationContext): Type = PeriodType
}

object PeriodValue {
  def apply(value: TemporalAmount, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): PeriodValue = new DefaultPeriodValue(value, delegate, schema)
}

trait RegexValue extends Value[Regex] with PrimitiveValue {
  type T = Regex

  override def valueType(implicit ctx: EvaluationContext): Type = RegexType

  /**
   * Regex has no content equality of its own: two regexes are equal when their patterns are.
   */
  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = (value.valueType.baseType eq RegexType) && evaluate.regex == value.evaluate.asInstanceOf[Regex].regex
}

object RegexValue {
  def apply(value: Regex, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): RegexValue = new DefaultRegexValue(value, delegate, schema)

  /**
   * Scala's .r compiles the pattern immediately, so an invalid pattern throws here rather than at
   * first use.
   */
  def apply(pattern: String): RegexValue = apply(pattern.r)
}

trait UriValue extends Value[URI] with PrimitiveValue {
  type T = URI

  override def valueType(implicit ctx: EvaluationContext): Type = UriType
}

object UriValue {
  def apply(value: URI, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): UriValue = new DefaultUriValue(value, delegate, schema)
}

trait TypeValue extends Value[Type] with PrimitiveValue {
  type T = Type

  override def valueType(implicit ctx: EvaluationContext): Type = TypeType
}

object TypeValue {
  def apply(value: Type, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): TypeValue = new DefaultTypeValue(value, delegate, schema)
}

trait SchemaValue extends Value[Schema] with PrimitiveValue {
  type T = Schema

  override def valueType(implicit ctx: EvaluationContext): Type = SchemaType
}

object SchemaValue {
  /**
   * A schema value carries no schema of its own.
   */
  def apply(value: Schema, delegate: LocationCapable = UnknownLocationCapable): SchemaValue = new DefaultSchemaValue(value, delegate, None)
}

trait SchemaPropertyValue extends Value[SchemaProperty] with PrimitiveValue {
  type T = SchemaProperty

  override def valueType(implicit ctx: EvaluationContext): Type = SchemaPropertyType
}

trait NamespaceValue extends Value[Namespace] with PrimitiveValue {
  type T = Namespace

  override def valueType(implicit ctx: EvaluationContext): Type = NamespaceType
}

object NamespaceValue {
  class SimpleNamespaceValue(v: Namespace, l: LocationCapable) extends SimpleValue[Namespace](v, l, None) with NamespaceValue

  /**
   * A namespace value never carries a schema.
   */
  def apply(value: Namespace, delegate: LocationCapable = UnknownLocationCapable): NamespaceValue = new SimpleNamespaceValue(value, delegate)
}

/**
 * `a to b`: the integers from start to end, both included, counting down when end < start.
 */
case class DWRange(start: Int, end: Int) {
  /**
   * Builds an inclusive Scala range, stepping by -1 when counting down. For example, DWRange(3, 1)
   * gives 3, 2, 1, and DWRange(2, 2) gives just 2.
   */
  def toSeq: Seq[Int] = if (start <= end) start to end else start to end by -1
}

trait RangeValue extends Value[DWRange] with PrimitiveValue {
  type T = DWRange

  override def valueType(implicit ctx: EvaluationContext): Type = RangeType
}

object RangeValue {
  class SimpleRangeValue(v: DWRange, l: LocationCapable, s: Option[Schema]) extends SimpleValue[DWRange](v, l, s) with RangeValue

  /**
   * Location and schema default to unknown and none, as in the other single-method companions
   * here.
   */
  def apply(value: DWRange, delegate: LocationCapable = UnknownLocationCapable, schema: Option[Schema] = None): RangeValue = new SimpleRangeValue(value, delegate, schema)
}

/*
 * Converts a value to a requested type: each coercer object branches on the source value's base
 * type and either returns the source as is or builds a new value with the given location and the
 * target's schema. Any unsupported pair goes through fail. StringCoercer and TemporalCoercer share
 * TemporalCoercer's text and formatter helpers, so printing and parsing dates use the same ISO
 * shapes and the same pattern and locale handling. ExtendedTypeCoercer passes the full target type
 * to its base coercer, so a user type's schema properties such as format and locale still reach
 * it. The coercers keep no state: each call reads only its arguments and the context.
 */
package org.mule.weave.v2.model.values.coercion

import java.net.URI
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time._
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.TemporalAccessor
import java.util.Locale

import org.mule.weave.v2.core.exception.InvalidBooleanException
import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.LocationCapable

import scala.util.matching.Regex

/**
 * Turns a value of some type into one of targetType (the target, not the base type, so a user type's
 * schema, e.g. its `format`, reaches the result).
 */
trait ValueCoercer[+R] {
  def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): R

  /**
   * The result type Nothing lets any coercer fail inside a match branch, whatever that coercer's
   * own result type is; reason carries extra text, such as a date parse message.
   */
  protected def fail(c: Value[_], targetType: Type, reason: Option[String] = None)(implicit ctx: EvaluationContext): Nothing = {
    throw UnsupportedTypeCoercionException(c.location(), c.valueType, targetType, c, reason)
  }
}

/**
 * A user type coerces as its base type.
 */
class ExtendedTypeCoercer(base: ValueCoercer[Value[_]]) extends ValueCoercer[Value[_]] {
  /**
   * Forwards the whole targetType rather than its base type, so the base coercer still sees the
   * user type's schema.
   */
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): Value[_] = {
    base.coerce(c, targetType, locationCapable)
  }
}

object AnyCoercer extends ValueCoercer[Value[_]] {
  /**
   * Returns the value itself: no conversion, no new location and no schema from the target.
   */
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): Value[_] = c
}

/**
 * For types nothing else converts into: only a value of the same base type passes, as it is.
 */
object SameTypeCoercer extends ValueCoercer[Value[_]] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): Value[_] = {
    // Base types are compared by reference, so a user type built on the same base also passes; the
    // value keeps its own location, and locationCapable is ignored.
    if (c.valueType.baseType eq targetType.baseType) c else fail(c, targetType)
  }
}

object StringCoercer extends ValueCoercer[StringValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): StringValue = {
    // The target's schema is read here for format and locale, and it is also attached to the
    // resulting string.
    val schema = targetType.schema
    val format = schema.flatMap(_.format)
    val text: CharSequence = c.valueType.baseType match {
      case StringType  => c.evaluate.asInstanceOf[CharSequence]
      // `1.5 as String {format: "0.00"}` writes with the given decimal pattern
      case NumberType if format.isDefined =>
        // Without a locale the symbols come from Locale.ROOT, so 1.5 with format "0.00" gives
        // "1.50"; with locale "de" the decimal separator is a comma, giving "1,50".
        val symbols = DecimalFormatSymbols.getInstance(schema.flatMap(_.locale).map(Locale.forLanguageTag).getOrElse(Locale.ROOT))
        new DecimalFormat(format.get, symbols).format(c.evaluate.asInstanceOf[Number].toBigDecimal.bigDecimal)
      // Number.toString writes the plain text of the BigDecimal, so a number parsed from "1e3"
      // prints as 1000, not in exponent form.
      case NumberType  => c.evaluate.toString
      case BooleanType => c.evaluate.toString
      // Only the local name is kept, and any namespace on the key or name is dropped.
      case KeyType | NameType => c.evaluate.asInstanceOf[QualifiedName].name
      // `now() as String {format: "yyyy-MM-dd"}` writes with the given pattern
      case DateTimeType | LocalDateTimeType | LocalDateType | TimeType | LocalTimeType if format.isDefined =>
        // This is the same formatter that parsing uses; with no locale in the schema, java.time
        // falls back to the JVM's default locale, while the number branch above falls back to
        // ROOT.
        TemporalCoercer.formatter(format.get, schema.flatMap(_.locale)).format(c.evaluate.asInstanceOf[TemporalAccessor])
      case DateTimeType | LocalDateTimeType | LocalDateType | TimeType | LocalTimeType => TemporalCoercer.text(c.evaluate.asInstanceOf[TemporalAccessor])
      case TimeZoneType | PeriodType | UriType => c.evaluate.toString
      case RegexType => c.evaluate.asInstanceOf[Regex].regex
      case TypeType  => c.evaluate.asInstanceOf[Type].name
      // Reads every byte of the stream and decodes the bytes as UTF-8.
      case BinaryType => new String(BinaryValue.getBytesFromSeekableStream(c.evaluate.asInstanceOf[SeekableStream], ctx.serviceManager.memoryService), StandardCharsets.UTF_8)
      // Any other base type, such as an object or an array, fails.
      case _ => fail(c, targetType)
    }
    StringValue(text, locationCapable, schema)
  }
}

object NumberCoercer extends ValueCoercer[NumberValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): NumberValue = {
    val number: Number = c.valueType.baseType match {
      case NumberType => c.evaluate.asInstanceOf[Number]
      case StringType =>
        val text = c.evaluate.toString
        try {
          // Number(String) trims first, so " 42 " and "1e3" both parse; text that is not a number
          // literal throws NumberFormatException, which becomes the usual coercion failure.
          Number(text)
        } catch {
          case _: NumberFormatException => fail(c, targetType)
        }
      // A date time is the seconds since the epoch, as `now() as Number`.
      case DateTimeType => Number(c.evaluate.asInstanceOf[ZonedDateTime].toEpochSecond)
      // Other base types fail here, including every date kind except DateTime.
      case _ => fail(c, targetType)
    }
    NumberValue(number, locationCapable, targetType.schema)
  }
}

object BooleanCoercer extends ValueCoercer[BooleanValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): BooleanValue = {
    val bool = c.valueType.baseType match {
      case BooleanType => c.evaluate.asInstanceOf[Boolean]
      case StringType =>
        // The text is trimmed and lower-cased first, so " TRUE " gives true.
        c.evaluate.toString.trim.toLowerCase match {
          case "true"  => true
          case "false" => false
          // Any other word, including "yes" or "1", throws InvalidBooleanException instead of the
          // generic failure from fail.
          case other   => throw new InvalidBooleanException(c.location(), other)
        }
      case _ => fail(c, targetType)
    }
    BooleanValue(bool, locationCapable, targetType.schema)
  }
}

object KeyCoercer extends ValueCoercer[KeyValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): KeyValue = {
    c.valueType.baseType match {
      // A key passes unchanged, with its attributes and its own location; locationCapable is not
      // used.
      case KeyType    => c.asInstanceOf[KeyValue]
      case NameType   => KeyValue(c.evaluate.asInstanceOf[QualifiedName], locationCapable)
      // A string becomes a key with no namespace, so "a:b" stays the single name "a:b".
      case StringType => KeyValue(QualifiedName(c.evaluate.toString, None), locationCapable)
      case _          => fail(c, targetType)
    }
  }
}

object ArrayCoercer extends ValueCoercer[ArrayValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): ArrayValue = {
    c.valueType.baseType match {
      // The array's content is reused; only the location and the target's schema are new.
      case ArrayType => ArrayValue(c.evaluate.asInstanceOf[ArraySeq], locationCapable, targetType.schema)
      // `1 to 3` is the array [1, 2, 3]
      case RangeType => ArrayValue(c.evaluate.asInstanceOf[DWRange].toSeq.map(i => NumberValue(i)), locationCapable)
      case _         => fail(c, targetType)
    }
  }
}

object RegexCoercer extends ValueCoercer[RegexValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): RegexValue = {
    c.valueType.baseType match {
      case RegexType  => RegexValue(c.evaluate.asInstanceOf[Regex], locationCapable, targetType.schema)
      // The string is compiled as a pattern and is not quoted, so "a+" matches one or more a's.
      case StringType => RegexValue(c.evaluate.toString.r, locationCapable, targetType.schema)
      case _          => fail(c, targetType)
    }
  }
}

object UriCoercer extends ValueCoercer[UriValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): UriValue = {
    c.valueType.baseType match {
      case UriType    => UriValue(c.evaluate.asInstanceOf[URI], locationCapable, targetType.schema)
      // The text is parsed by java.net.URI, which throws URISyntaxException for text such as "a b"
      // that contains a space.
      case StringType => UriValue(new URI(c.evaluate.toString), locationCapable, targetType.schema)
      case _          => fail(c, targetType)
    }
  }
}

object BinaryCoercer extends ValueCoercer[BinaryValue] {
  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): BinaryValue = {
    c.valueType.baseType match {
      // A binary passes unchanged and keeps its own location.
      case BinaryType => c.asInstanceOf[BinaryValue]
      // The text is encoded as UTF-8, so "é" becomes two bytes; this reverses StringCoercer's
      // binary branch.
      case StringType => BinaryValue(c.evaluate.toString.getBytes(StandardCharsets.UTF_8), locationCapable)
      case _          => fail(c, targetType)
    }
  }
}

/**
 * Dates and times: from the same kind, from a wider one (a DateTime gives its Date, Time …), from a
 * String (ISO text, or the target's `format` schema property) and a DateTime from a Number (seconds
 * since the epoch).
 */
object TemporalCoercer extends ValueCoercer[Value[_]] {

  /**
    * ISO text that keeps the seconds even when they are zero (`10:00:00Z`, not `10:00Z` as java.time writes).
    */
  def text(temporal: TemporalAccessor): String = temporal match {
    // A ZonedDateTime is written with only its offset, so a region id such as Europe/Paris does
    // not appear in the text.
    case d: ZonedDateTime => d.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    case d: OffsetDateTime => d.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    case d: LocalDateTime => d.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    case t: OffsetTime => t.format(DateTimeFormatter.ISO_OFFSET_TIME)
    case t: LocalTime => t.format(DateTimeFormatter.ISO_LOCAL_TIME)
    // Other kinds, such as a LocalDate or a zone id, use toString, which for a LocalDate is
    // already ISO text.
    case other => other.toString
  }

  def formatter(pattern: String, locale: Option[String]): DateTimeFormatter = {
    // A locale tag such as "fr" changes localized text such as month names; without a tag,
    // java.time uses the JVM default locale.
    locale.map(l => DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(l))).getOrElse(DateTimeFormatter.ofPattern(pattern))
  }

  override def coerce(c: Value[_], targetType: Type, locationCapable: LocationCapable)(implicit ctx: EvaluationContext): Value[_] = {
    val schema = targetType.schema
    // The target's base type picks the parse and narrowing branches, so a user type built on
    // LocalDate parses as a LocalDate.
    val target = targetType.baseType
    val content: Any = c.valueType.baseType match {
      // For the same kind, the content is reused and only wrapped again with the new location and
      // schema; this case is checked before every conversion.
      case source if source eq target => c.evaluate
      case StringType =>
        val text = c.evaluate.toString
        // fmt is defined only when the schema has a format, and then a pattern parse such as
        // "dd/MM/yyyy" replaces the ISO parse.
        val fmt = schema.flatMap(_.format).map(f => formatter(f, schema.flatMap(_.locale)))
        try {
          target match {
            // Without a format, ZonedDateTime.parse needs ISO text that carries an offset or zone,
            // and text without one fails.
            case DateTimeType      => fmt.map(f => ZonedDateTime.parse(text, f)).getOrElse(ZonedDateTime.parse(text))
            case LocalDateTimeType => fmt.map(f => LocalDateTime.parse(text, f)).getOrElse(LocalDateTime.parse(text))
            case LocalDateType     => fmt.map(f => LocalDate.parse(text, f)).getOrElse(LocalDate.parse(text))
            case TimeType          => fmt.map(f => OffsetTime.parse(text, f)).getOrElse(OffsetTime.parse(text))
            case LocalTimeType     => fmt.map(f => LocalTime.parse(text, f)).getOrElse(LocalTime.parse(text))
            // A zone takes no format: "Z", "+01:00" and region ids parse, and anything else throws
            // DateTimeException, which is handled below.
            case TimeZoneType      => ZoneId.of(text)
          }
        } catch {
          // DateTimeParseException is a subclass of DateTimeException; both become a coercion
          // failure that carries java.time's message as the reason.
          case e: DateTimeParseException => fail(c, targetType, Some(e.getMessage))
          case e: DateTimeException      => fail(c, targetType, Some(e.getMessage))
        }
      case NumberType if target eq DateTimeType =>
        // toLong truncates the number to whole seconds (1.9 gives 1), and the instant is read in
        // UTC; this reverses NumberCoercer's DateTime branch.
        ZonedDateTime.ofInstant(Instant.ofEpochSecond(c.evaluate.asInstanceOf[Number].toLong), ZoneOffset.UTC)
      case DateTimeType =>
        val dt = c.evaluate.asInstanceOf[ZonedDateTime]
        target match {
          case LocalDateTimeType => dt.toLocalDateTime
          case LocalDateType     => dt.toLocalDate
          // Goes through OffsetDateTime, so the time keeps the offset in force at that instant
          // rather than the region.
          case TimeType          => dt.toOffsetDateTime.toOffsetTime
          case LocalTimeType     => dt.toLocalTime
          // Returns the zone as stored, either a region id or a fixed offset.
          case TimeZoneType      => dt.getZone
          case _                 => fail(c, targetType)
        }
      // A LocalDateTime has no zone, so only its local date and local time can be taken from it.
      case LocalDateTimeType =>
        val dt = c.evaluate.asInstanceOf[LocalDateTime]
        target match {
          case LocalDateType => dt.toLocalDate
          case LocalTimeType => dt.toLocalTime
          case _             => fail(c, targetType)
        }
      case _ => fail(c, targetType)
    }
    // The Java class produced above picks the value class, and each result carries the target's
    // schema.
    content match {
      case v: ZonedDateTime => DateTimeValue(v, locationCapable, schema)
      case v: LocalDateTime => LocalDateTimeValue(v, locationCapable, schema)
      case v: LocalDate     => LocalDateValue(v, locationCapable, schema)
      case v: OffsetTime    => TimeValue(v, locationCapable, schema)
      case v: LocalTime     => LocalTimeValue(v, locationCapable, schema)
      case v: ZoneId        => TimeZoneValue(v, locationCapable, schema)
    }
  }
}

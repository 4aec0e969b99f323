/*
 * Builds the natives of dw::Core as function values, keyed by name in one map that
 * getNativeFunction reads. Most entries are CoreFunctionValue instances made through f, which
 * turns parameter names into parameters and runs a body on the unwrapped arguments. nullSafe, math
 * and text wrap f to give null for a null first argument and to coerce through NumberType or
 * StringType. The remaining entries are function values defined elsewhere, and the companion's
 * show renders a value as source-like text for Log.
 */
package org.mule.weave.v2.interpreted

import java.time.ZonedDateTime
import java.util.UUID

import org.mule.weave.v2.interpreted.Interpreter.bool
import org.mule.weave.v2.interpreted.Interpreter.callWith
import org.mule.weave.v2.interpreted.Interpreter.string
import org.mule.weave.v2.interpreted.Interpreter.unwrap
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.core.functions.WriteFunctionValue
import org.mule.weave.v2.module.core.functions.collections._
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.runtime.ExecutableWeaveHelper
import org.mule.weave.v2.module.core.functions.stringops.CharCodeAtFunctionValue
import org.mule.weave.v2.module.io.functions.FreePortFunction
import org.mule.weave.v2.module.native.NativeValueProvider
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.runtime.core.exception.InvalidUnicodeCodePointException
import org.mule.weave.v2.runtime.core.functions.RandomFunctionValue

import scala.util.matching.Regex

/**
  * A native of `dw::Core`: its parameters (a `?` suffix marks one that may be left out, given as null)
  * and its body, on the arguments.
  */
class CoreFunctionValue(names: Seq[String], body: EvaluationContext => Array[Value[_]] => Value[_])
  extends FunctionNValue(names.map(n => if (n.endsWith("?")) FunctionParameter(n.init, AnyType, Some(ValueProvider(NullValue))) else FunctionParameter(n, AnyType)).toArray) {

  /**
   * A null argument stays null instead of being unwrapped, so bodies must accept a null reference
   * as well as a Null-typed value, which is why isNull checks both.
   */
  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = body(ctx)(args.map(a => if (a == null) a else unwrap(a)))
}

/**
  * The natives of `dw::Core` (`native("system::Name")`): the collection, string, math and date functions,
  * and those of the tree (sum, avg, min, max, unzip, charCode, random, freePort).
  */
class CoreNativeValueProvider extends NativeValueProvider {

  override def name(): String = "system"

  /**
   * Compares the base type by identity with the given type object; a null reference never matches.
   */
  private def is(v: Value[_], t: Type)(implicit ctx: EvaluationContext): Boolean = v != null && (v.valueType.baseType eq t)

  private def isNull(v: Value[_])(implicit ctx: EvaluationContext): Boolean = v == null || is(v, NullType)

  /**
   * Array elements are unwrapped here; the fields helper leaves values wrapped, so its callers
   * unwrap them where they need to.
   */
  private def items(v: Value[_])(implicit ctx: EvaluationContext): Seq[Value[_]] = ArrayType.coerce(v).evaluate.toSeq().map(unwrap)

  private def fields(v: Value[_])(implicit ctx: EvaluationContext): Seq[KeyValuePair] = ObjectType.coerce(v).evaluate.toSeq()

  private def number(v: Value[_])(implicit ctx: EvaluationContext): Number = NumberType.coerce(v).evaluate

  /**
   * Anything other than a function fails with the value's type name, at the value's location.
   */
  private def fn(v: Value[_])(implicit ctx: EvaluationContext): FunctionValue = v match {
    case f: FunctionValue => f
    case other => throw WeaveRuntimeException(s"Expecting a Function but got ${other.valueType.name}", other.location())
  }

  /**
   * A string matcher is quoted so it matches literally: "a.b" matches only "a.b", not "axb".
   */
  private def regexOrString(v: Value[_])(implicit ctx: EvaluationContext): Regex = {
    if (is(v, RegexType)) v.evaluate.asInstanceOf[Regex] else Regex.quote(string(v)).r
  }

  private def f(names: String*)(body: EvaluationContext => Array[Value[_]] => Value[_]): FunctionValue = new CoreFunctionValue(names, body)

  /**
    * A function of one value that gives null for null (`upper(null)` is null).
    */
  private def nullSafe(names: String*)(body: EvaluationContext => Array[Value[_]] => Value[_]): FunctionValue = {
    // Only the first argument is checked; a null second argument still reaches the body.
    f(names: _*)(ctx => args => if (isNull(args(0))(ctx)) NullValue else body(ctx)(args))
  }

  private def math(op: Number => Number): FunctionValue = nullSafe("number")(implicit ctx => a => NumberValue(op(number(a(0)))))

  /**
   * op must return a String or a Boolean, the only results turned into values here.
   */
  private def text(op: String => Any): FunctionValue = nullSafe("text")(implicit ctx => a => op(string(a(0))) match {
    case s: String => StringValue(s)
    case b: Boolean => BooleanValue(b)
  })

  /**
    * Each value of an object with its key and index, as the lambdas of mapObject, pluck and filterObject take them.
    */
  private def eachField(obj: Value[_], f: FunctionValue)(implicit ctx: EvaluationContext): Seq[(KeyValuePair, Value[_])] = {
    // The lambda gets value, key and zero-based index: for {a: 1, b: 2} it is called as (1, a, 0)
    // then (2, b, 1). The original key-value pair is kept beside the result.
    fields(obj).zipWithIndex.map(e => (e._1, callWith(f, unwrap(e._1._2), e._1._1, NumberValue(e._2))))
  }

  private def eachItem(array: Value[_], f: FunctionValue)(implicit ctx: EvaluationContext): Seq[(Value[_], Value[_])] = {
    // The lambda gets item and zero-based index; each item is paired with the lambda's result.
    items(array).zipWithIndex.map(e => (e._1, callWith(f, e._1, NumberValue(e._2))))
  }

  private def toBigDecimal(n: Number) = n.toBigDecimal.bigDecimal

  /**
   * Built eagerly once per provider; keys are matched exactly and case-sensitively.
   */
  val functions: Map[String, FunctionValue] = Map(
    "Map" -> nullSafe("items", "fn")(implicit ctx => a => ArrayValue(eachItem(a(0), fn(a(1))).map(p => unwrap(p._2)))),
    "Filter" -> nullSafe("items", "fn")(implicit ctx => a => {
      // A string is filtered by character, each passed as a one-character string with its index:
      // "abc" filtered by (c, i) -> i != 1 gives "ac".
      if (is(a(0), StringType)) StringValue(string(a(0)).zipWithIndex.filter(c => bool(callWith(fn(a(1)), StringValue(c._1.toString), NumberValue(c._2)))).map(_._1).mkString)
      else ArrayValue(eachItem(a(0), fn(a(1))).filter(p => bool(p._2)).map(_._1))
    }),
    "Reduce" -> nullSafe("items", "fn")(implicit ctx => a => {
      val values = items(a(0))
      val f = fn(a(1))
      // The accumulator starts at the lambda's default (`(item, acc = 0) -> …`), else at the first item.
      val initial = if (f.parameters.length > 1) f.parameters(1).value.map(_.value) else None
      // With a default, every item is folded onto it; without one, the first item seeds the fold
      // and the rest follow, so [1, 2, 3] with (item, acc) -> acc + item goes 1, then 3, then 6.
      val (start, rest) = initial.map(i => (Some(i), values)).getOrElse((values.headOption, values.drop(1)))
      // The lambda gets the item first and the accumulator second; an empty array with no default
      // gives null.
      start.map(s => rest.foldLeft[Value[_]](s)((acc, item) => unwrap(f.call(item, acc)))).getOrElse(NullValue)
    }),
    "MapObject" -> nullSafe("object", "fn")(implicit ctx => a => ObjectValue(eachField(a(0), fn(a(1))).flatMap(p => fields(unwrap(p._2))).toVector, a(0))),
    "FilterObject" -> nullSafe("object", "fn")(implicit ctx => a => ObjectValue(eachField(a(0), fn(a(1))).filter(p => bool(p._2)).map(_._1).toVector, a(0))),
    "Pluck" -> nullSafe("object", "fn")(implicit ctx => a => ArrayValue(eachField(a(0), fn(a(1))).map(p => unwrap(p._2)))),
    "GroupBy" -> nullSafe("items", "fn")(implicit ctx => a => {
      if (is(a(0), ObjectType)) {
        // Criteria are compared as strings, so 1 and "1" share a group; the map loses order, which
        // the next line restores.
        val groups = eachField(a(0), fn(a(1))).groupBy(p => string(unwrap(p._2)))
        // The lambda runs a second time over every field here, so it is called twice per field.
        val order = eachField(a(0), fn(a(1))).map(p => string(unwrap(p._2))).distinct
        // Groups appear in first-appearance order: {a: 1, b: 2, c: 1} grouped by value gives {"1":
        // {a: 1, c: 1}, "2": {b: 2}}.
        ObjectValue(order.map(k => KeyValuePair(KeyValue(k), ObjectValue(groups(k).map(_._1), a(0)))).toVector, a(0))
      } else {
        val pairs = eachItem(a(0), fn(a(1))).map(p => (string(unwrap(p._2)), p._1))
        // Keys keep the order in which each first appears; each group then filters the whole pair
        // list.
        val order = pairs.map(_._1).distinct
        ObjectValue(order.map(k => KeyValuePair(KeyValue(k), ArrayValue(pairs.filter(_._1 == k).map(_._2)))).toVector, a(0))
      }
    }),
    "OrderBy" -> nullSafe("items", "fn")(implicit ctx => a => {
      val ordering = new Ordering[Value[_]] {
        // The comparison result is narrowed to Int; sortBy is stable, so items with equal criteria
        // keep their input order.
        override def compare(x: Value[_], y: Value[_]): Int = x.compareTo(y).toInt
      }
      if (is(a(0), ObjectType)) ObjectValue(eachField(a(0), fn(a(1))).sortBy(p => unwrap(p._2): Value[_])(ordering).map(_._1).toVector, a(0))
      else ArrayValue(eachItem(a(0), fn(a(1))).sortBy(p => unwrap(p._2): Value[_])(ordering).map(_._1))
    }),
    "DistinctBy" -> nullSafe("items", "fn")(implicit ctx => a => {
      val kept = scala.collection.mutable.ArrayBuffer[(Value[_], Value[_])]()
      // The first item for each criterion is kept; later ones whose unwrapped criterion equals a
      // kept one are dropped, found by a linear scan.
      eachItem(a(0), fn(a(1))).foreach(p => if (!kept.exists(k => k._2.equals(unwrap(p._2)))) kept += ((p._1, unwrap(p._2))))
      ArrayValue(kept.map(_._1).toVector)
    }),
    "Flatten" -> nullSafe("items")(implicit ctx => a => ArrayValue(items(a(0)).flatMap(i => if (is(i, ArrayType)) items(i) else Seq(i)))),
    "FlatMap" -> nullSafe("items", "fn")(implicit ctx => a => ArrayValue(eachItem(a(0), fn(a(1))).flatMap(p => items(unwrap(p._2))))),
    "Zip" -> f("left", "right")(implicit ctx => a => ArrayValue(items(a(0)).zip(items(a(1))).map(p => ArrayValue(Seq(p._1, p._2))))),
    "SizeOf" -> f("value")(implicit ctx => a => {
      val v = a(0)
      // Arrays and objects count members, binaries count bytes read in full, null is 0, and
      // anything else counts the characters of its string form, so 12345 gives 5.
      NumberValue(if (is(v, ArrayType)) v.evaluate.asInstanceOf[ArraySeq].size()
      else if (is(v, ObjectType)) v.evaluate.asInstanceOf[ObjectSeq].size()
      else if (is(v, BinaryType)) BinaryValue.getBytesFromSeekableStream(v.evaluate.asInstanceOf[org.mule.weave.v2.core.io.SeekableStream]).length.toLong
      else if (isNull(v)) 0L
      else string(v).length.toLong)
    }),
    "IsEmpty" -> f("value")(implicit ctx => a => {
      val v = a(0)
      // Besides null, values other than arrays and objects go through their string form, so 0
      // becomes "0" and is not empty.
      BooleanValue(isNull(v) || (if (is(v, ArrayType)) v.evaluate.asInstanceOf[ArraySeq].isEmpty()
      else if (is(v, ObjectType)) v.evaluate.asInstanceOf[ObjectSeq].isEmpty()
      else string(v).isEmpty))
    }),
    "KeysOf" -> nullSafe("object")(implicit ctx => a => ArrayValue(fields(a(0)).map(_._1))),
    "ValuesOf" -> nullSafe("object")(implicit ctx => a => ArrayValue(fields(a(0)).map(kv => unwrap(kv._2)))),
    "NamesOf" -> nullSafe("object")(implicit ctx => a => ArrayValue(fields(a(0)).map(kv => StringValue(kv._1.evaluate.name)))),
    "Upper" -> text(_.toUpperCase),
    "Lower" -> text(_.toLowerCase),
    "Trim" -> text(_.trim),
    "IsBlank" -> f("text")(implicit ctx => a => BooleanValue(isNull(a(0)) || string(a(0)).trim.isEmpty)),
    "SplitBy" -> nullSafe("text", "separator")(implicit ctx => a => {
      // A regex splits by pattern, an empty separator splits into characters ("abc" gives ["a",
      // "b", "c"]), and any other separator is quoted and matched literally. Java's split drops
      // trailing empty strings: "a,b," split by "," gives ["a", "b"].
      val parts = if (is(a(1), RegexType)) a(1).evaluate.asInstanceOf[Regex].split(string(a(0))).toSeq
      else if (string(a(1)).isEmpty) string(a(0)).map(_.toString)
      else string(a(0)).split(Regex.quote(string(a(1)))).toSeq
      ArrayValue(parts.map(p => StringValue(p)))
    }),
    "JoinBy" -> nullSafe("items", "separator")(implicit ctx => a => StringValue(items(a(0)).map(string).mkString(string(a(1))))),
    "Contains" -> nullSafe("items", "element")(implicit ctx => a => BooleanValue(
      if (is(a(0), ArrayType)) items(a(0)).exists(_.equals(a(1)))
      else regexOrString(a(1)).findFirstIn(string(a(0))).isDefined)),
    "StartsWith" -> nullSafe("text", "prefix")(implicit ctx => a => BooleanValue(string(a(0)).startsWith(string(a(1))))),
    "EndsWith" -> nullSafe("text", "suffix")(implicit ctx => a => BooleanValue(string(a(0)).endsWith(string(a(1))))),
    "Replace" -> f("text", "matcher")(implicit ctx => a => {
      // `text replace matcher with replacement`: this gives the function that takes the replacement.
      val (text, regex) = (a(0), regexOrString(a(1)))
      // Text and matcher are captured now; the returned function does the replacement once the
      // replacement value arrives.
      f("replacement")(implicit ctx => r => {
        // Null text is only detected here, so replace on null gives null once the replacement is
        // given.
        if (isNull(text)) NullValue
        else if (r(0).isInstanceOf[FunctionValue]) {
          // A function replacement gets the match groups as an array (group 0 first, unmatched
          // groups as "") and the match start; its result is quoted so a dollar sign or backslash
          // in it stays literal.
          StringValue(regex.replaceAllIn(string(text), m => Regex.quoteReplacement(string(unwrap(callWith(fn(r(0)), ArrayValue((0 to m.groupCount).map(i => StringValue(Option(m.group(i)).getOrElse("")))), NumberValue(m.start)))))))
        } else StringValue(regex.replaceAllIn(string(text), Regex.quoteReplacement(string(r(0)))))
      })
    }),
    "Match" -> nullSafe("text", "regex")(implicit ctx => a => {
      val m = regexOrString(a(1)).pattern.matcher(string(a(0)))
      // Only the first match is used: group 0 and each capture group, unmatched ones as ""; no
      // match gives an empty array.
      if (m.find()) ArrayValue((0 to m.groupCount()).map(i => StringValue(Option(m.group(i)).getOrElse("")))) else ArrayValue(Seq())
    }),
    "Matches" -> nullSafe("text", "regex")(implicit ctx => a => BooleanValue(regexOrString(a(1)).pattern.matcher(string(a(0))).matches())),
    "Now" -> f()(implicit ctx => a => DateTimeValue(ZonedDateTime.now())),
    "Uuid" -> f()(implicit ctx => a => StringValue(UUID.randomUUID().toString)),
    "Abs" -> math(_.abs),
    "Ceil" -> math(n => Number(BigDecimal(toBigDecimal(n).setScale(0, java.math.RoundingMode.CEILING)))),
    "Floor" -> math(n => Number(BigDecimal(toBigDecimal(n).setScale(0, java.math.RoundingMode.FLOOR)))),
    "Round" -> math(n => Number(BigDecimal(toBigDecimal(n).setScale(0, java.math.RoundingMode.HALF_UP)))),
    "Sqrt" -> math(n => Number(scala.math.sqrt(n.toDouble))),
    "Pow" -> f("base", "exponent")(implicit ctx => a => {
      val (base, exponent) = (number(a(0)), number(a(1)))
      // A whole, non-negative exponent uses exact BigDecimal power (2 pow 10 is exactly 1024); any
      // other goes through doubles, so 2 pow -1 is 0.5 and 4 pow 0.5 is 2.0.
      NumberValue(if (exponent.isWhole && exponent.toInt >= 0) Number(base.toBigDecimal.pow(exponent.toInt)) else Number(scala.math.pow(base.toDouble, exponent.toDouble)))
    }),
    "Mod" -> f("dividend", "divisor")(implicit ctx => a => NumberValue(Number(number(a(0)).toBigDecimal % number(a(1)).toBigDecimal))),
    "TypeOf" -> f("value")(implicit ctx => a => TypeValue(a(0).valueType)),
    "FromCharCode" -> f("code")(implicit ctx => a => {
      // Thrown without a place: the interpreter reports it where the call is.
      val code = number(a(0)).toInt
      // Valid code points run from 0 to 0x10FFFF; anything else throws.
      if (!Character.isValidCodePoint(code)) throw new InvalidUnicodeCodePointException(code, UnknownLocation)
      // Code points above 65535 become two chars (a surrogate pair), so 65536 gives a string of
      // length 2.
      StringValue(new String(Character.toChars(code)))
    }),
    "Log" -> f("prefix?", "value?")(implicit ctx => a => {
      // `log(value)` or `log(prefix, value)`: the message goes to the context's logging service.
      val (prefix, value) = if (a.length > 1 && a(1) != null) (string(a(0)), a(1)) else ("", a(0))
      // log("n", 1) logs n - 1; with an empty prefix only the shown value is logged.
      ctx.serviceManager.loggingService.logInfo((if (prefix.isEmpty) "" else prefix + " - ") + CoreNativeValueProvider.show(value))
      value
    }),
    "Read" -> f("content", "contentType?", "readerProperties?")(implicit ctx => a => {
      // `read(text, "application/json", {…})`: the content is parsed in that format (`application/dw` by default).
      val mime = if (isNull(a(1))) "application/dw" else string(a(1))
      val format = ExecutableWeaveHelper.dataFormat(mime, a(0))
      // Binary content is read fully into memory and given to the reader with UTF-8 as its
      // charset; anything else is read as its string form.
      val source = if (is(a(0), BinaryType)) SourceProvider(new java.io.ByteArrayInputStream(BinaryValue.getBytesFromSeekableStream(a(0).evaluate.asInstanceOf[org.mule.weave.v2.core.io.SeekableStream])), java.nio.charset.StandardCharsets.UTF_8) else SourceProvider(string(a(0)))
      val reader = format.reader(source)
      // Reader options come from the third argument's fields, key name to value, and are set
      // before reading.
      if (!isNull(a(2))) fields(a(2)).foreach(kv => reader.setOption(kv._1.location(), kv._1.evaluate.name, kv._2.evaluate))
      reader.read("content")
    }),
    "Write" -> new WriteFunctionValue,
    "Sum" -> ArraySumFunctionValue,
    "Avg" -> ArrayAverageFunction,
    "Min" -> ArrayMinFunctionValue,
    "Max" -> ArrayMaxFunctionValue,
    "Unzip" -> ArrayUnzipFunctionValue,
    "CharCode" -> CharCodeAtFunctionValue(),
    "Random" -> new RandomFunctionValue,
    "FreePort" -> FreePortFunction()
  )

  override def getNativeFunction(name: String): Option[FunctionValue] = functions.get(name)
}

object CoreNativeValueProvider {

  /**
    * A value as the language writes it, for log messages: `{a: 1, b: [true, "x"]}`.
    */
  def show(value: Value[_])(implicit ctx: EvaluationContext): String = {
    val v = unwrap(value)
    v.valueType.baseType match {
      case NullType => "null"
      // Double quotes inside are preceded by a backslash so the result reads as a string literal.
      case StringType => "\"" + v.evaluate.toString.replace("\"", "\\\"") + "\""
      case ArrayType => v.evaluate.asInstanceOf[ArraySeq].toSeq().map(show).mkString("[", ", ", "]")
      // Keys are shown by their text and each value recursively, so nesting of any depth is
      // rendered.
      case ObjectType => v.evaluate.asInstanceOf[ObjectSeq].toSeq().map(kv => kv._1.evaluate.toString + ": " + show(kv._2)).mkString("{", ", ", "}")
      case KeyType | NameType => v.evaluate.asInstanceOf[QualifiedName].toString
      // Dates, times, zones and periods are wrapped in pipes, as the language writes those
      // literals.
      case DateTimeType | LocalDateTimeType | LocalDateType | TimeType | LocalTimeType | TimeZoneType | PeriodType => "|" + v.evaluate + "|"
      // Functions are shown by a fixed placeholder, not by their code.
      case FunctionType => "(...) -> ???"
      case TypeType => v.evaluate.asInstanceOf[Type].name
      // Anything else is shown as its string coercion when there is one, otherwise by toString.
      case _ => StringType.coerceMaybe(v).map(_.evaluate.toString).getOrElse(v.toString)
    }
  }
}

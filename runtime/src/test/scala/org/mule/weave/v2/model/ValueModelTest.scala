/*
 * Exercises the runtime value model directly, with no scripts. It covers coercion between types,
 * selection in object and array sequences, equality, similarity and ordering, and native functions
 * called on values. Every coerce, evaluate and call takes the one implicit EvaluationContext.
 */
package org.mule.weave.v2.model

import java.time.LocalDate

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.core.exception.DivisionByZeroException
import org.mule.weave.v2.module.core.functions.collections.ArrayAverageFunction
import org.mule.weave.v2.module.core.functions.collections.ArraySumFunctionValue
import org.mule.weave.v2.parser.location.DefaultLocationCapable
import org.mule.weave.v2.parser.location.SimpleLocation

class ValueModelTest {

  implicit val ctx: EvaluationContext = EvaluationContext()

  @Test
  def coercesBetweenTypes(): Unit = {
    assertEquals(Number(1.5), NumberType.coerce(StringValue("1.5")).evaluate)
    assertEquals("10", StringType.coerce(NumberValue(10)).evaluate.toString)
    assertEquals(true, BooleanType.coerce(StringValue("true")).evaluate)
    // The schema's format property tells the date coercion how to read the string, here day before
    // month.
    val withFormat = LocalDateType.withSchema(Some(Schema(Seq(SchemaProperty(StringValue("format"), StringValue("dd/MM/yyyy"))))))
    assertEquals(LocalDate.of(2024, 3, 1), withFormat.coerce(StringValue("01/03/2024")).evaluate)
    // A range from 1 to 3 includes both ends, so the coerced array has three elements.
    assertEquals(3L, ArrayType.coerce(RangeValue(DWRange(1, 3))).evaluate.size())
  }

  @Test
  def failedCoercionNamesBothTypesAndTheLocation(): Unit = {
    val where = SimpleLocation("line 3")
    try {
      // The location is carried by the value itself, so the exception points at where the value
      // came from, not at where coerce was called.
      NumberType.coerce(StringValue("abc", DefaultLocationCapable(where)))
      fail("abc is no number")
    } catch {
      case e: UnsupportedTypeCoercionException =>
        assertEquals(where, e.location)
        assertTrue(e.getMessage, e.getMessage.contains("String") && e.getMessage.contains("Number"))
    }
  }

  @Test
  def selectsInObjectSequences(): Unit = {
    // Keys may repeat: a appears twice, at positions 0 and 2.
    val obj = ObjectSeq(Seq(KeyValuePair(KeyValue("a"), NumberValue(1)), KeyValuePair(KeyValue("b"), NumberValue(2)), KeyValuePair(KeyValue("a"), NumberValue(3))))
    // selectValue takes the first a, whose value is 1.
    assertEquals(Number(1), obj.selectValue(KeyValue("a")).evaluate)
    // allKeyValuesOf gathers both pairs keyed a.
    assertEquals(2L, obj.allKeyValuesOf(KeyValue("a")).get.size())
    // A missing key gives null, not an empty Option.
    assertNull(obj.selectKeyValue(KeyValue("c")))
    assertEquals("b", obj(1)._1.evaluate.name)
    // There are three pairs at positions 0 to 2, so position 3 also gives null.
    assertNull(obj(3))
    // removeKey drops both pairs keyed a, which leaves only b.
    assertEquals(1L, obj.removeKey(KeyValue("a").evaluate).size())
  }

  @Test
  def selectsInArraySequences(): Unit = {
    val arr = ArrayValue(Seq(StringValue("x"), StringValue("y"))).evaluate
    assertEquals("y", arr(1).get.evaluate.toString)
    // Array indexing gives None outside 0 to size minus 1, at either end, whereas ObjectSeq gives
    // null.
    assertEquals(None, arr(2))
    assertEquals(None, arr(-1))
  }

  @Test
  def comparesAndOrdersValues(): Unit = {
    // Equality compares numbers by value, so 1 and 1.0 are equal.
    assertTrue(NumberValue(1).equals(NumberValue(Number(1.0))))
    assertFalse(StringValue("1").equals(NumberValue(1)))
    // isSimilarTo coerces before comparing, so the string 1 is similar to the number 1 though not
    // equal to it.
    assertTrue(StringValue("1").isSimilarTo(NumberValue(1)))
    // The string 10 is taken as a number here, so 2 sorts before 10. As text it would sort after.
    assertTrue(NumberValue(2).compareTo(StringValue("10")).toInt < 0)
    assertTrue(StringValue("abc").compareTo(StringValue("abd")).toInt < 0)
    assertTrue(ArrayValue(Seq(NumberValue(1))).equals(ArrayValue(Seq(NumberValue(1)))))
    assertFalse(ObjectValue(Array(KeyValuePair(KeyValue("a"), NumberValue(1)))).equals(ObjectValue(Array(KeyValuePair(KeyValue("a"), NumberValue(2))))))
    assertTrue(NullValue.equals(NullValue))
    try {
      // Objects have no order, not even two empty ones.
      ObjectValue.empty.compareTo(ObjectValue.empty)
      fail("objects have no order")
    } catch {
      case _: UnableToCompareException =>
    }
  }

  @Test
  def nativeFunctionsCoerceTheirArguments(): Unit = {
    // The string 1 is coerced to a number, so the sum is 1 + 2 + 3 = 6.
    assertEquals(Number(6), ArraySumFunctionValue.call(ArrayValue(Seq(StringValue("1"), NumberValue(2), NumberValue(3)))).evaluate)
    try {
      // The average of an empty array divides a zero sum by a count of zero.
      ArrayAverageFunction.call(ArrayValue.empty)
      fail("the average of nothing divides by zero")
    } catch {
      case _: DivisionByZeroException =>
    }
    try {
      // The argument itself must coerce to an array, and a string can't.
      ArraySumFunctionValue.call(StringValue("x"))
      fail("a string is no array")
    } catch {
      case _: UnsupportedTypeCoercionException =>
    }
  }
}

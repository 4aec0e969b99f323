/*
 * Holds the spellings of the built-in type names as string constants, one per type, so code can
 * compare against a name without retyping it; ALL collects them in one sequence.
 */
package org.mule.weave.v2.grammar.literals

/**
  * The names of the language's built-in types, as written in a type expression (`x as String`).
  */
object TypeLiteral {
  val ANY_TYPE_NAME = "Any"
  val NOTHING_TYPE_NAME = "Nothing"
  val NULL_TYPE_NAME = "Null"
  val STRING_TYPE_NAME = "String"
  val NUMBER_TYPE_NAME = "Number"
  val BOOLEAN_TYPE_NAME = "Boolean"
  val OBJECT_TYPE_NAME = "Object"
  val ARRAY_TYPE_NAME = "Array"
  val KEY_TYPE_NAME = "Key"
  val BINARY_TYPE_NAME = "Binary"
  val DATE_TIME_TYPE_NAME = "DateTime"
  val LOCAL_DATE_TIME_TYPE_NAME = "LocalDateTime"
  val DATE_TYPE_NAME = "Date"
  val LOCAL_TIME_TYPE_NAME = "LocalTime"
  val TIME_TYPE_NAME = "Time"
  val TIME_ZONE_TYPE_NAME = "TimeZone"
  val PERIOD_TYPE_NAME = "Period"
  val RANGE_TYPE_NAME = "Range"
  val REGEX_TYPE_NAME = "Regex"
  val URI_TYPE_NAME = "Uri"
  val NAMESPACE_TYPE_NAME = "Namespace"
  val TYPE_TYPE_NAME = "Type"
  val FUNCTION_TYPE_NAME = "Function"
  val SCHEMA_TYPE_NAME = "Schema"
  val SCHEMA_PROPERTY_TYPE_NAME = "SchemaProperty"
  val CHAR_SEQUENCE_TYPE_NAME = "CharSequence"

  /**
   * Every constant above, in declaration order; a new name must be added here as well. It is
   * declared after them because an object's vals initialize top to bottom, so moved above them it
   * would hold nulls.
   */
  val ALL: Seq[String] = Seq(ANY_TYPE_NAME, NOTHING_TYPE_NAME, NULL_TYPE_NAME, STRING_TYPE_NAME, NUMBER_TYPE_NAME, BOOLEAN_TYPE_NAME,
    OBJECT_TYPE_NAME, ARRAY_TYPE_NAME, KEY_TYPE_NAME, BINARY_TYPE_NAME, DATE_TIME_TYPE_NAME, LOCAL_DATE_TIME_TYPE_NAME, DATE_TYPE_NAME,
    LOCAL_TIME_TYPE_NAME, TIME_TYPE_NAME, TIME_ZONE_TYPE_NAME, PERIOD_TYPE_NAME, RANGE_TYPE_NAME, REGEX_TYPE_NAME, URI_TYPE_NAME,
    NAMESPACE_TYPE_NAME, TYPE_TYPE_NAME, FUNCTION_TYPE_NAME, SCHEMA_TYPE_NAME, SCHEMA_PROPERTY_TYPE_NAME, CHAR_SEQUENCE_TYPE_NAME)
}

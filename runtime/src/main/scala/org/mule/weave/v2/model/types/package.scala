/*
 * Gives each built-in type object a type alias with the same name, meaning its singleton type.
 * This lets a member or parameter be declared to hold exactly that object. The alias and the
 * object can share a name because Scala keeps types and terms in separate namespaces, so both can
 * be used side by side.
 */
package org.mule.weave.v2.model

/**
 * The types are objects; these names let a member be declared as one of them (`val R: ArrayType`).
 */
package object types {
  type AnyType = AnyType.type
  type NothingType = NothingType.type
  type NullType = NullType.type
  type StringType = StringType.type
  type NumberType = NumberType.type
  type BooleanType = BooleanType.type
  type ObjectType = ObjectType.type
  type ArrayType = ArrayType.type
  type KeyType = KeyType.type
  type NameType = NameType.type
  type AttributesType = AttributesType.type
  type KeyValuePairType = KeyValuePairType.type
  type NameValuePairType = NameValuePairType.type
  type DateTimeType = DateTimeType.type
  type LocalDateTimeType = LocalDateTimeType.type
  type LocalDateType = LocalDateType.type
  type TimeType = TimeType.type
  type LocalTimeType = LocalTimeType.type
  type TimeZoneType = TimeZoneType.type
  type PeriodType = PeriodType.type
  type RegexType = RegexType.type
  type RangeType = RangeType.type
  type UriType = UriType.type
  type BinaryType = BinaryType.type
  type FunctionType = FunctionType.type
  type TypeType = TypeType.type
  type SchemaType = SchemaType.type
  type NamespaceType = NamespaceType.type
}

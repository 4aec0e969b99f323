package org.mule.weave.v2.model.values

import java.time.ZonedDateTime

import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.{DateTimeType, Type}
import org.mule.weave.v2.parser.location.LocationCapable

/**
  * Builds DateTime values backed by a ZonedDateTime.
  */
object DateTimeValue {

  /**
   * Uses an unknown location and plain DateTimeType.
   */
  def apply(value: ZonedDateTime): DateTimeValue = DateTimeValue(value, UnknownLocationCapable, DateTimeType)

  def apply(value: ZonedDateTime, locationCapable: LocationCapable): DateTimeValue = DateTimeValue(value, locationCapable, DateTimeType)

  def apply(value: ZonedDateTime, locationCapable: LocationCapable, targetType: Type): DateTimeValue = new DefaultDateTimeValue(value, locationCapable, targetType)

  /**
   * Unlike the other builders, this value reads the clock on each evaluate, so two evaluations can
   * differ.
   */
  def now: DateTimeValue = new NowDateTimeValue
}

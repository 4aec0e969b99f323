package org.mule.weave.v2.module.dwb;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.xml.namespace.QName;

/**
 * A Weave-Specific stream reader.
 */
public interface WeaveStreamReader {

  /**
   * Closes this reader.
   */
  public void close();

  /**
   * Tells if there is next event.
   */
  boolean hasNext();

  /**
   * Returns the event type
   */
  int getEventType();

  /**
   * Moves to the next event.
   * <p>
   * No iteration is done but just move by one position.
   */
  int next();

  /**
   * Returns the length.
   */
  long getLength();

  /**
   * Returns the current qname of the event.
   */
  QName getQName();

  /**
   * Returns the local name of the event.
   */
  String getLocalName();

  /**
   * Returns the prefix of the event
   */
  String getPrefix();

  /**
   * Returns the namespace URI of the event.
   */
  String getNamespaceURI();

  /**
   * Returns the number of attributes of this event
   */
  int getAttributeCount();

  /**
   * Returns the qname of the attribute for the given index.
   */
  QName getAttributeQName(int index);

  /**
   * Returns the local name of the attribute for the given index.
   */
  String getAttributeLocalName(int index);

  /**
   * Returns the prefix of the attribute for the given index.
   */
  String getAttributePrefix(int index);

  /**
   * Returns the namespace uri of the attribute for the given index.
   */
  String getAttributeNamespace(int index);

  /**
   * Returns the type of the value of the attribute for the given index.
   */
  int getAttributeValueType(int index);

  /**
   * Returns the string value of the attribute for the given index.
   */
  String getAttributeString(int index);

  /**
   * Returns the int value of the attribute for the given index.
   */
  int getAttributeInt(int index);

  /**
   * Returns the number of schema properties of this event
   */
  int getSchemaPropertyCount();

  /**
   * Returns the name of the schema property for the given index.
   */
  String getSchemaPropertyName(int index);

  /**
   * Returns the type of the value of the schema property for the given index.
   */
  int getSchemaPropertyValueType(int index);

  /**
   * Returns the String value of the schema property for the given index.
   */
  String getSchemaPropertyString(int index);

  /**
   * Returns the int value of the schema property for the given index.
   */
  int getSchemaPropertyInt(int index);

  /**
   * Returns the current string value.
   */
  String getString();

  /**
   * Returns the current int value.
   */
  int getInt();

  /**
   * Returns the current long value.
   */
  long getLong();

  /**
   * Returns the current bigInteger value.
   */
  BigInteger getBigInt();

  /**
   * Returns the current double value.
   */
  double getDouble();

  /**
   * Returns the current big decimal value.
   */
  BigDecimal getBigDecimal();

  /**
   * Returns the current date time value.
   */
  ZonedDateTime getDateTime();

  /**
   * Returns the current local date value.
   */
  LocalDate getLocalDate();

  /**
   * Returns the current local datetime value.
   */
  LocalDateTime getLocalDateTime();

  /**
   * Returns the current offset time value.
   */
  OffsetTime getTime();

  /**
   * Returns the current local time value.
   */
  LocalTime getLocalTime();

  /**
   * Returns the current time zone value.
   */
  ZoneId getTimeZone();

  /**
   * Return the current binary value
   */
  InputStream getBinary();

}

// Stand-in for the integration runtime's typed values (org.mule.runtime.api.metadata): media types, data types and values that carry them.
package org.mule.runtime.api.metadata

import java.nio.charset.Charset
import java.util.Optional
import java.util.OptionalLong

import scala.collection.JavaConverters._

/**
  * A media type as RFC 2046 writes it: `type/subtype; name=value`, the charset one of the parameters.
  */
class MediaType private(primaryType: String, subType: String, params: Map[String, String]) {

  def getPrimaryType(): String = primaryType

  def getSubType(): String = subType

  def getCharset(): Optional[Charset] = Optional.ofNullable(params.get("charset").map(Charset.forName).orNull)

  def withCharset(charset: Charset): MediaType = new MediaType(primaryType, subType, params + ("charset" -> charset.name()))

  def withParamaters(parameters: java.util.Map[String, String]): MediaType = new MediaType(primaryType, subType, params ++ parameters.asScala)

  def toRfcString(): String = (s"$primaryType/$subType" +: params.toSeq.sortBy(_._1).map(p => s"${p._1}=${p._2}")).mkString("; ")

  override def toString: String = toRfcString()

  override def equals(other: Any): Boolean = other match {
    case m: MediaType => m.toRfcString() == toRfcString()
    case _ => false
  }

  override def hashCode(): Int = toRfcString().hashCode
}

object MediaType {

  val ANY: MediaType = create("*", "*")

  def create(primaryType: String, subType: String): MediaType = new MediaType(primaryType.toLowerCase, subType.toLowerCase, Map())

  def parse(text: String): MediaType = {
    val parts = text.split(";").map(_.trim)
    val types = parts.head.split("/")
    if (types.length != 2) throw new IllegalArgumentException(s"Invalid media type `$text`")
    val params = parts.tail.filter(_.contains("=")).map(p => {
      val i = p.indexOf('=')
      p.substring(0, i).trim.toLowerCase -> p.substring(i + 1).trim.stripPrefix("\"").stripSuffix("\"")
    }).toMap
    new MediaType(types(0).trim.toLowerCase, types(1).trim.toLowerCase, params)
  }
}

/**
  * The Java class of a value and the media type of its content.
  */
class DataType(valueType: Class[_], mediaType: MediaType) {
  def getType(): Class[_] = valueType

  def getMediaType(): MediaType = mediaType

  override def toString: String = s"${valueType.getName} ($mediaType)"
}

class DataTypeBuilder(valueType: Class[_], mediaType: MediaType) {
  def fromObject(value: Any): DataTypeBuilder = new DataTypeBuilder(if (value == null) classOf[Object] else value.getClass, mediaType)

  def mediaType(mediaType: MediaType): DataTypeBuilder = new DataTypeBuilder(valueType, mediaType)

  def build(): DataType = new DataType(valueType, mediaType)
}

object DataType {
  def builder: DataTypeBuilder = new DataTypeBuilder(classOf[Object], MediaType.ANY)

  def fromType(valueType: Class[_]): DataType = new DataType(valueType, MediaType.ANY)
}

/**
 * The length is stored, but no getter reads it back, whereas the runtime's TypedValue returns it
 * through getByteLength.
 */
class TypedValue[T](value: T, dataType: DataType, length: OptionalLong) {

  def this(value: T, dataType: DataType) = this(value, dataType, OptionalLong.empty())

  def getValue(): T = value

  def getDataType(): DataType = dataType

  override def toString: String = s"TypedValue[$dataType]: $value"
}

package org.mule.weave.v2.module.pojo.reader

import java.beans.Introspector
import java.time._
import java.util.{Calendar, Date, ServiceLoader}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.pojo.JavaDataFormat
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.location.{DefaultLocationCapable, LocationCapable, SimpleLocation}

import scala.collection.JavaConverters._

/**
 * Hands a Java object to a script: the source of the `application/java` format carries the object
 * itself, not bytes.
 */
class JavaSourceProvider(val value: Any) extends SourceProvider {
  override def asInputStream(implicit ctx: EvaluationContext) = throw new UnsupportedOperationException("A Java value has no bytes")

  override def charset: java.nio.charset.Charset = java.nio.charset.StandardCharsets.UTF_8
}

class JavaReader(value: Any, ctx: EvaluationContext, override val settings: Settings = new Settings {}) extends Reader {

  override def getName(): String = "Java"

  override def dataFormat: Option[DataFormat[_, _]] = Some(JavaDataFormat)

  override protected def doRead(name: String): Value[_] = JavaValue(value, name)
}

/**
 * A value that stands for a Java object of the host, handed back as it is where Java is wanted.
 */
trait JavaValue[+T] {
  def underlying()(implicit ctx: EvaluationContext): Any

  val locationString: () => String
}

/**
 * Turns the host's objects of one Java type into values, instead of the generic mapping below. Registered in
 * `META-INF/services/org.mule.weave.v2.module.pojo.reader.JavaValueMapper`.
 */
trait JavaValueMapper {
  def javaType: Class[_]

  def map(value: Any, loc: () => String): Value[_]

  /**
   * The type of the values of that Java type, as the language writes types.
   */
  def typeNode(clazz: Class[_]): WeaveTypeNode
}

/**
 * Java objects as values: maps and beans become objects (a bean's readable properties, by name),
 * collections and arrays arrays, `byte[]` a binary, and java.time or java.util dates date values.
 */
object JavaValue {

  private lazy val mappers: Seq[JavaValueMapper] = ServiceLoader.load(classOf[JavaValueMapper], classOf[JavaValueMapper].getClassLoader).asScala.toList

  def apply(value: Any, locationString: () => String): Value[_] = {
    mappers.find(_.javaType.isInstance(value)).map(_.map(value, locationString)).getOrElse(apply(value, locationString()))
  }

  def apply(value: Any, path: String): Value[_] = {
    val location: LocationCapable = DefaultLocationCapable(SimpleLocation(path))
    value match {
      case null | None => NullValue(location)
      case Some(v) => apply(v, path)
      case s: CharSequence => StringValue(s, location)
      case c: Character => StringValue(c.toString, location)
      case b: java.lang.Boolean => BooleanValue(b.booleanValue(), location)
      case n: java.math.BigDecimal => NumberValue(Number(n), location)
      case n: java.math.BigInteger => NumberValue(Number(BigInt(n)), location)
      case n: java.lang.Double => NumberValue(Number(BigDecimal(n.doubleValue())), location)
      case n: java.lang.Float => NumberValue(Number(BigDecimal(n.toString)), location)
      case n: java.lang.Number => NumberValue(Number(n.longValue()), location)
      case n: BigDecimal => NumberValue(Number(n), location)
      case bytes: Array[Byte] => BinaryValue(bytes, location)
      case stream: java.io.InputStream => BinaryValue(stream.readAllBytes(), location)
      case d: ZonedDateTime => DateTimeValue(d, location)
      case d: OffsetDateTime => DateTimeValue(d.toZonedDateTime, location)
      case d: Instant => DateTimeValue(d.atZone(ZoneOffset.UTC), location)
      case d: LocalDateTime => LocalDateTimeValue(d, location)
      case d: LocalDate => LocalDateValue(d, location)
      case d: LocalTime => LocalTimeValue(d, location)
      case d: OffsetTime => TimeValue(d, location)
      case d: ZoneId => TimeZoneValue(d, location)
      case c: Calendar => DateTimeValue(ZonedDateTime.ofInstant(c.toInstant, c.getTimeZone.toZoneId), location)
      case d: java.sql.Date => LocalDateValue(d.toLocalDate, location)
      case d: Date => DateTimeValue(d.toInstant.atZone(ZoneId.systemDefault()), location)
      case e: java.lang.Enum[_] => StringValue(e.name(), location)
      case m: java.util.Map[_, _] => objectOf(m.asScala.toSeq.map(e => (String.valueOf(e._1), e._2)), path, location)
      case m: scala.collection.Map[_, _] => objectOf(m.toSeq.map(e => (String.valueOf(e._1), e._2)), path, location)
      case c: java.lang.Iterable[_] => arrayOf(c.asScala.toSeq, path, location)
      case c: Iterable[_] => arrayOf(c.toSeq, path, location)
      case a: Array[_] => arrayOf(a.toSeq, path, location)
      case bean => objectOf(beanProperties(bean), path, location)
    }
  }

  private def objectOf(fields: Seq[(String, Any)], path: String, location: LocationCapable): Value[_] = {
    ObjectValue(fields.map(f => KeyValuePair(KeyValue(f._1), apply(f._2, s"$path.${f._1}"))), location)
  }

  private def arrayOf(items: Seq[Any], path: String, location: LocationCapable): Value[_] = {
    ArrayValue(items.zipWithIndex.map(i => apply(i._1, s"$path[${i._2}]")), location)
  }

  private def beanProperties(bean: Any): Seq[(String, Any)] = {
    Introspector.getBeanInfo(bean.getClass, classOf[Object]).getPropertyDescriptors.toSeq
      .filter(_.getReadMethod != null)
      .map(p => (p.getName, p.getReadMethod.invoke(bean))) ++
      // Public fields too, of classes that need not be public themselves (anonymous ones).
      bean.getClass.getFields.toSeq.filterNot(f => java.lang.reflect.Modifier.isStatic(f.getModifiers)).map(f => {
        f.setAccessible(true)
        (f.getName, f.get(bean))
      })
  }
}

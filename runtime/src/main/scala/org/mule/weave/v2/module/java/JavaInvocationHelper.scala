package org.mule.weave.v2.module.java

import _root_.java.lang.{Double => JDouble, Long => JLong}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.pojo.reader.JavaValue
import org.mule.weave.v2.module.pojo.writer.JavaWriter

/**
 * Hands values of the language to Java methods.
 */
object JavaInvocationHelper {

  /**
   * Each argument as a Java object of its parameter's class: a Java value as it came in, text for a String
   * parameter, numbers of the parameter's numeric class, the rest as the Java writer builds it. Extra arguments
   * or parameters are dropped.
   */
  def transformArgumentsToJava(ctx: EvaluationContext, paramTypes: Seq[Class[_]], argsSeq: Seq[Value[_]]): Seq[AnyRef] = {
    implicit val c: EvaluationContext = ctx
    argsSeq.zip(paramTypes).map({
      case (value, paramType) =>
        val java = value match {
          case j: JavaValue[_] => j.underlying()
          case _ => JavaWriter.toJava(value)
        }
        (java, paramType) match {
          case (null, _) => null
          case (j, t) if t.isInstance(j) => j.asInstanceOf[AnyRef]
          case (j, t) if t == classOf[String] => String.valueOf(j)
          case (n: Number, t) if t == classOf[Integer] || t == Integer.TYPE => Integer.valueOf(n.intValue())
          case (n: Number, t) if t == classOf[JLong] || t == JLong.TYPE => JLong.valueOf(n.longValue())
          case (n: Number, t) if t == classOf[JDouble] || t == JDouble.TYPE => JDouble.valueOf(n.doubleValue())
          case (n: Number, t) if t == classOf[_root_.java.math.BigDecimal] => new _root_.java.math.BigDecimal(n.toString)
          case (j, _) => j.asInstanceOf[AnyRef]
        }
    })
  }
}

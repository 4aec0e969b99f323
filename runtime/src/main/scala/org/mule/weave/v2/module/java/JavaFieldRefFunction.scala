/*
 * Reads a static Java field named by two string arguments and returns it as a JavaValue, and its
 * companion object turns DataWeave values into Java objects for invocation.
 * transformArgumentsToJava pairs each argument with a parameter type and hands it to
 * transformToJava. That method uses a registered adapter for the target class, or else adapts the
 * value with adaptToJavaClass and writes it with a Java writer. The map and collection helpers
 * adapt every element first, then the whole container. adaptToJavaClass keeps a value whose schema
 * class already fits and otherwise coerces it under a JavaSchema naming the target class.
 */
package org.mule.weave.v2.module.java

import org.mule.weave.v2.core.functions.SecureBinaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.service.WeaveRuntimePrivilege
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.types.{ArrayType, ObjectType, StringType}
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValue, Value}
import org.mule.weave.v2.model.values.wrappers.WrapperValue
import org.mule.weave.v2.module.pojo.exception.JavaFieldRefException
import org.mule.weave.v2.module.pojo.reader.{JavaSchema, JavaValue}
import org.mule.weave.v2.module.pojo.writer.JavaWriter
import org.mule.weave.v2.module.pojo.{ClassLoaderService, DefaultClassLoaderService, JavaDataFormat}
import org.mule.weave.v2.parser.exception.LocatableException

/**
  * Returns the value of a static field of a Java class
  */
class JavaFieldRefFunction extends SecureBinaryFunctionValue {

  override val L: StringType.type = StringType
  override val R: StringType.type = StringType

  /**
   * The reflection privilege this function declares it needs before onSecureExecution runs.
   */
  override val requiredPrivilege: WeaveRuntimePrivilege = WeaveRuntimePrivilege.JAVA_REFLECTION

  override def onSecureExecution(classNameValue: L.V, fieldNameValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {

    val className = classNameValue.evaluate().toString
    val fieldName = fieldNameValue.evaluate().toString
    try {
      val classToCall = JavaInvocationHelper.loadClass(className)
      val field = classToCall.getDeclaredField(fieldName)
      // When settings disable setAccessible, reading a non-public field fails with an exception
      // that the generic case below wraps.
      if (!ctx.serviceManager.settingsService.java.disableSetAccessible) {
        field.setAccessible(true)
      }
      // A null receiver reads a static field; an instance field throws instead, and that is
      // wrapped below. The label is class and field joined by a dot, for example
      // "java.lang.Integer.MAX_VALUE".
      JavaValue(field.get(null), s"${className}.${fieldName}")
    } catch {
      case e: IllegalArgumentException =>
        // Only the cause of the IllegalArgumentException is passed on, not the exception itself.
        throw JavaFieldRefException(fieldName, className, fieldNameValue, e.getCause)
      case e: LocatableException =>
        // A LocatableException is rethrown unchanged so that it keeps its own location.
        throw e
      case e: Exception =>
        throw JavaFieldRefException(fieldName, className, fieldNameValue, e)
    }
  }

}

object JavaFieldRefFunction {

  /**
    * Transform arguments to a sequence of AnyRef objects to invoke a java method
    *
    * @return the arguments transformed to Java
    */
  def transformArgumentsToJava(ctx: EvaluationContext, paramTypes: Seq[Class[_]], argsSeq: Seq[Value[_]]): Seq[AnyRef] = {
    // zip stops at the shorter sequence, so three arguments against two parameter types give two
    // results.
    argsSeq.zip(paramTypes).map {
      case (value, paramType) => JavaFieldRefFunction.transformToJava(value, paramType)(ctx)
    }
  }

  /**
   * Each entry value is adapted to mapValueClass, then the rebuilt object is adapted to mapClass
   * and written with a default-settings Java writer, whose result is returned.
   */
  def transformToJavaMap(arg: Value[_], mapValueClass: Class[_], mapClass: Class[_])(implicit ctx: EvaluationContext): AnyRef = {
    val writer = JavaDataFormat.defaultSettingsWriter(None)
    val map = ObjectType.coerce(arg).evaluate().asInstanceOf[ObjectSeq].toIterator(ctx).map {
      kvp =>
        KeyValuePair(kvp._1, adaptToJavaClass(kvp._2, mapValueClass))

    }
    val valueToWrite = adaptToJavaClass(ObjectValue(map, UnknownLocationCapable), mapClass)
    writer.writeValue(valueToWrite)
    writer.result.asInstanceOf[AnyRef]
  }

  def transformToJavaCollection(argValue: Value[_], item: Class[_], collectionClass: Class[_])(implicit ctx: EvaluationContext): AnyRef = {
    // Unlike the map and single-value paths, this uses JavaDataFormat.writer rather than
    // defaultSettingsWriter.
    val writer = JavaDataFormat.writer(None)
    val values = ArrayType.coerce(argValue).evaluate().asInstanceOf[ArraySeq].toIterator().map {
      value =>
        adaptToJavaClass(value, item)
    }
    val valueToWrite = adaptToJavaClass(ArrayValue(values, UnknownLocationCapable), collectionClass)
    writer.writeValue(valueToWrite)
    writer.result.asInstanceOf[AnyRef]
  }

  def transformToJava(argValue: Value[_], expectedJavaType: Class[_])(implicit ctx: EvaluationContext): AnyRef = {
    // A registered adapter for the expected class takes precedence over the writer path.
    val valueAdapter: Option[ValueToJavaAdapter[Object]] = ValueToJavaAdaptorManager.findAdapterForClass(expectedJavaType)
    if (valueAdapter.isDefined) {
      valueAdapter.get.adaptToJavaValue(argValue, expectedJavaType)
    } else {
      val writer = JavaDataFormat.defaultSettingsWriter(None)
      val valueToWrite = adaptToJavaClass(argValue, expectedJavaType)
      writer.writeValue(valueToWrite)
      JavaWriter.fromScalaToJava(writer.result)
    }
  }

  /**
    * adapts _argValue_ to _expectedJavaType_
    */
  def adaptToJavaClass(argValue: Value[_], expectedJavaType: Class[_])(implicit ctx: EvaluationContext): Value[_] = {
    val hasClassDefined = doesHasClassDefined(argValue, expectedJavaType)(ctx)
    // A target of Object accepts any value, so it passes through unchanged, like a value whose
    // class already fits.
    if (hasClassDefined || classOf[Object] == expectedJavaType) {
      argValue
    } else {
      argValue.valueType(ctx).baseType(ctx).coercer(ctx)

      // Coercion goes through the value's base type, carrying a JavaSchema that names the expected
      // class.
      argValue.valueType(ctx).baseType(ctx).withSchema(Some(JavaSchema(expectedJavaType))).coerce(argValue)(ctx)
    }
  }

  /**
   * True only when the value's schema names a class that can be assigned to the expected type.
   */
  private def doesHasClassDefined(argValue: Value[_], expectedJavaType: Class[_])(implicit ctx: EvaluationContext): Boolean = {
    argValue.schema(ctx) match {
      case Some(schema) =>
        argValue match {
          // For a JavaValue the underlying object is checked directly with isInstance.
          case javaValue: JavaValue[_] =>
            expectedJavaType.isInstance(javaValue.underlying(ctx))
          case wrapperValue: WrapperValue[_] =>
            // Wrappers are unwrapped recursively until a non-wrapper value decides.
            doesHasClassDefined(wrapperValue.value(ctx), expectedJavaType)(ctx)
          case _ =>
            schema.class_(ctx) match {
              case None =>
                false
              case Some(className) =>
                // The class name is loaded through a custom ClassLoaderService if one is
                // registered, otherwise the default; a class that cannot be loaded gives false.
                val classLoaderService = ctx.serviceManager.lookupCustomService(classOf[ClassLoaderService], DefaultClassLoaderService)
                val loadClassOption = classLoaderService.loadClass(className)
                loadClassOption match {
                  case None =>
                    false
                  case Some(loadedClass) =>
                    // isAssignableFrom lets a subclass of the expected type count as a match.
                    expectedJavaType.isAssignableFrom(loadedClass)
                }
            }
        }
      // A value with no schema never counts as having a class, so it is coerced.
      case None => false
    }
  }
}

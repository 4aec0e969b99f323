package org.mule.weave.v2.module.native

import java.util.ServiceLoader

import org.mule.weave.v2.model.values.FunctionValue

import scala.collection.JavaConverters._

/**
  * Gives the functions that modules declare as `native("provider::Name")`. Providers are registered as
  * services (`META-INF/services/org.mule.weave.v2.module.native.NativeValueProvider`) under their `name`.
  */
trait NativeValueProvider {

  def name(): String

  def getNativeFunction(name: String): Option[FunctionValue]
}

object NativeValueProvider {

  private lazy val providers: Seq[NativeValueProvider] = {
    ServiceLoader.load(classOf[NativeValueProvider], classOf[NativeValueProvider].getClassLoader).iterator().asScala.toList
  }

  /**
    * The function named `provider::Name`, from the first provider of that name that has it.
    */
  def lookup(qualifiedName: String): Option[FunctionValue] = {
    val separator = qualifiedName.indexOf("::")
    if (separator < 0) None else {
      val (provider, function) = (qualifiedName.substring(0, separator), qualifiedName.substring(separator + 2))
      providers.filter(_.name() == provider).toStream.flatMap(_.getNativeFunction(function)).headOption
    }
  }
}

/*
 * Wraps an optional output target in a provider chosen by its runtime type, with one dedicated
 * provider each for a File, an OutputStream or a ClassLoader. Any other value, or None, gets a
 * default provider. The trait's two conversions throw unless a subclass overrides them.
 */
package org.mule.weave.v2.module.writer

import java.io.{File, OutputStream}

import org.mule.weave.v2.model.EvaluationContext

trait TargetProvider {

  def asOutputStream(implicit ctx: EvaluationContext): OutputStream = {
    throw new RuntimeException("Target can not be converted to a `OutputStream`.")
  }

  def asClassLoader(implicit ctx: EvaluationContext): ClassLoader = {
    throw new RuntimeException("Target can not be converted to a `ClassLoader`.")
  }

}

object TargetProvider {

  def apply(source: Option[Any]): TargetProvider = {
    source match {
      case Some(s) =>
        s match {
          case file: File => new FileTargetProvider(file)
          case os: OutputStream => new OutputStreamTargetProvider(os)
          case loader: ClassLoader => new ClassLoaderTargetProvider(loader)
          case _ => new DefaultTargetProvider()
        }
      case _ =>
        new DefaultTargetProvider()
    }
  }
}

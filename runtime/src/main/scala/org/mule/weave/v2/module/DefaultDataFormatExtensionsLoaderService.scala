package org.mule.weave.v2.module

// `java` alone would name this package's `module.java`.
import _root_.java.util.ServiceLoader

import org.mule.weave.v2.model.EvaluationContext

import scala.collection.JavaConverters._

/**
 * The formats on the class path: each jar lists its own in
 * `META-INF/services/org.mule.weave.v2.module.DataFormat`, so a host adds a format by adding a jar.
 */
class ServiceLoaderDataFormatExtensionsLoaderService(classLoader: ClassLoader) extends DataFormatExtensionsLoaderService {
  override protected def loadModules()(implicit ctx: EvaluationContext): Seq[DataFormat[_, _]] = {
    ServiceLoader.load(classOf[DataFormat[_, _]], classLoader).asScala.toList
  }
}

object DefaultDataFormatExtensionsLoaderService extends ServiceLoaderDataFormatExtensionsLoaderService(classOf[DataFormat[_, _]].getClassLoader)

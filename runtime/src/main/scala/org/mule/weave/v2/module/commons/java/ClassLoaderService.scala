package org.mule.weave.v2.module.commons.java

/**
  * A parsing service: the class loader of the project whose scripts are compiled.
  */
trait ClassLoaderService {
  def classLoader: ClassLoader
}

object ClassLoaderService {
  def apply(loader: ClassLoader): ClassLoaderService = new ClassLoaderService {
    override def classLoader: ClassLoader = loader
  }
}

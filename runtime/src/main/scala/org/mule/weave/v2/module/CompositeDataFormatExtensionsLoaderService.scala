/*
 * Merges several loader services into one. Name and content-type lookups ask each loader in
 * sequence order and return the first match. Module loading concatenates the modules of every
 * loader.
 */
package org.mule.weave.v2.module

import org.mule.weave.v2.model.EvaluationContext

class CompositeDataFormatExtensionsLoaderService(loaders: Seq[DataFormatExtensionsLoaderService]) extends DataFormatExtensionsLoaderService {

  override def byContentType(contentType: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    var i = 0
    var result: Option[DataFormat[_, _]] = None
    // The loop stops at the first loader that returns Some, so later loaders are not queried. With
    // no loaders, the result is None.
    while(i < loaders.size && result.isEmpty) {
      result = loaders(i).byContentType(contentType)
      i = i +1
    }
    result
  }

  override def byName(id: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    var i = 0
    var result: Option[DataFormat[_, _]] = None
    while(i < loaders.size && result.isEmpty) {
      result = loaders(i).byName(id)
      i = i +1
    }
    result
  }

  override def loadModules()(implicit ctx: EvaluationContext):  Seq[DataFormat[_, _]] = {
    // Uses getModules, so each loader's lazily loaded module list is reused.
    loaders.flatMap(_.getModules())
  }
}

object CompositeDataFormatExtensionsLoaderService {
  def apply(loaders: DataFormatExtensionsLoaderService*): CompositeDataFormatExtensionsLoaderService = new CompositeDataFormatExtensionsLoaderService(loaders)
}

package org.mule.weave.v2.module

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.utils.{BasicCache, CacheBuilder}

trait DataFormatExtensionsLoaderService {

  private val byContentTypeStringCache: BasicCache[String, Option[DataFormat[_, _]]] = CacheBuilder[String, Option[DataFormat[_, _]]]().build()

  /**
   * Null means not loaded yet. Once set, the module list is reused for the life of this instance.
   */
  private var modules: Seq[DataFormat[_, _]] = null

  def getModules()(implicit ctx: EvaluationContext): Seq[DataFormat[_, _]] = {
    if (modules != null) {
      modules
    } else {
      // Checked again under the lock, so callers racing on first use trigger only one loadModules.
      this.synchronized {
        if (modules == null) {
          modules = loadModules()
        }
        modules
      }
    }
  }

  def byContentType(contentType: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    // Entries are keyed by the exact string. "application/json" and "application/json;
    // charset=UTF-8" are cached separately.
    byContentTypeStringCache.get(contentType, contentType => {
      val mimeType = MimeType.fromSimpleString(contentType)
      // Modules are checked in load order, and the first that accepts the mime type wins.
      getModules().find(_.acceptsMimeType(mimeType))
    })
  }

  def byName(id: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    // Names match case-insensitively, so "JSON" finds "json".
    getModules().find(_.name.toLowerCase() == id.toLowerCase())
  }

  /**
   * Provide support for loading extensions via extension
   *
   * @param ext the extension that must be associated with a Data Format (e.g: json)
   * @return Some(DataFormat) or None if non was found for the given extension
   */
  def byExtension(ext: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    getModules().find(_.fileExtensions.exists(_.toLowerCase() == ext.toLowerCase()))
  }

  protected def loadModules()(implicit ctx: EvaluationContext): Seq[DataFormat[_, _]]

}

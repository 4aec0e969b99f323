/*
 * Finds data formats through the context's data format service by name, content type, MIME type or
 * file extension. The Value-based methods evaluate their input to a string. When a lookup fails,
 * they throw an exception carrying that value's location instead of returning None.
 */
package org.mule.weave.v2.module

import org.mule.weave.v2.core.exception.{UnknownContentTypeException, UnknownDataFormatException}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

object DataFormatManager {

  def byName(id: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    ctx.serviceManager.dataFormatService.byName(id)
  }

  def byNameValue(id: Value[CharSequence])(implicit ctx: EvaluationContext): DataFormat[_, _] = {
    val input = id.evaluate.toString
    // A name with no matching format raises UnknownDataFormatException at the id's location.
    byName(input).getOrElse({
      throw new UnknownDataFormatException(id.location(), input)
    })
  }

  def byContentType(contentType: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    ctx.serviceManager.dataFormatService.byContentType(contentType)
  }

  def byContentType(mimeType: MimeType)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    // Looks up by the MIME type's string form without its parameters.
    byContentType(mimeType.toStringWithoutParameters())
  }

  def modules(implicit ctx: EvaluationContext): Seq[DataFormat[_, _]] = {
    ctx.serviceManager.dataFormatService.getModules
  }

  def byExtension(ext: String)(implicit ctx: EvaluationContext): Option[DataFormat[_, _]] = {
    ctx.serviceManager.dataFormatService.byExtension(ext)
  }

  def byContentTypeValue(contentTypeValue: Value[CharSequence])(implicit ctx: EvaluationContext): DataFormat[_, _] = {
    val contentType = contentTypeValue.evaluate.toString
    // Any exception from the lookup is replaced with an UnknownContentTypeException at the value's
    // location, including the one thrown inside for a None result. Callers therefore get one error
    // type for both unknown and unparseable content types.
    try {
      val maybeModule = byContentType(contentType)
      maybeModule.getOrElse({
        throw new UnknownContentTypeException(contentTypeValue.location(), contentType)
      })
    } catch {
      case _: Exception =>
        throw new UnknownContentTypeException(contentTypeValue.location(), contentType)
    }
  }

  /**
    * Try to get a Data Format by its name or content type and if not found it fails.
    */
  def byContentTypeOrNameValue(value: Value[CharSequence])(implicit ctx: EvaluationContext): DataFormat[_, _] = {
    val input = value.evaluate.toString
    // Input containing "/", such as "application/json", is resolved as a content type. Input
    // without one, such as "json", is resolved as a format name.
    if (input.contains("/")) {
      try {
        val maybeModule = byContentType(input)
        maybeModule.getOrElse({
          throw new UnknownContentTypeException(value.location(), input)
        })
      } catch {
        case _: Exception => throw new UnknownContentTypeException(value.location(), input)
      }
    } else {
      byName(input).getOrElse({
        throw new UnknownDataFormatException(value.location(), input)
      })
    }
  }
}

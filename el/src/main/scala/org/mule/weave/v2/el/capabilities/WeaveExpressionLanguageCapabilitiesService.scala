/*
 * Answers the runtime's question of which data formats the language supports. A throwaway parser
 * supplies the data-format loader, which is placed in a temporary evaluation context so that
 * DataFormatManager.modules can list the formats, extension ones included. Each format becomes the
 * runtime's DataFormat with its mime types and options, and the context is closed afterwards.
 */
package org.mule.weave.v2.el.capabilities

import java.util

import org.mule.runtime.api.el.DataFormat
import org.mule.runtime.api.el.DataFormatConfigOption
import org.mule.runtime.api.el.ExpressionLanguageCapabilitiesService
import org.mule.weave.v2.el.WeaveScriptingParser
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.option.ModuleOption

import scala.collection.JavaConverters._

/**
  * The data formats of the language, each with its mime types and its reader and writer options: those the
  * expressions' parser loads, the default ones and the formats written in the language on the class path.
  */
class WeaveExpressionLanguageCapabilitiesService extends ExpressionLanguageCapabilitiesService {

  override def getSupportedDataFormats(): util.Set[DataFormat] = {
    // A new parser is built on every call only for its loader; nothing here is cached between
    // calls.
    val loader: DataFormatExtensionsLoaderService = new WeaveScriptingParser().getDataFormatLoaderService()
    implicit val ctx: EvaluationContext = EvaluationContext(ServiceManager(customService = Map(classOf[DataFormatExtensionsLoaderService] -> loader)))
    try {
      DataFormatManager.modules.map(format => {
        // The default mime type goes first and duplicates are dropped, so a default that is also
        // listed among the accepted types appears once; LinkedHashSet keeps that order.
        val mimeTypes = (format.defaultMimeType +: format.acceptedMimeTypes).map(_.toStringWithoutParameters()).distinct
        new WeaveDataFormat(format.defaultMimeType.toStringWithoutParameters(), new util.LinkedHashSet(mimeTypes.asJava),
          options(format.readerOptions()), options(format.writerOptions()), format.binaryFormat): DataFormat
      }).toSet.asJava
    } finally {
      ctx.close()
    }
  }

  private def options(options: Map[String, ModuleOption]): util.Set[DataFormatConfigOption] = {
    // A null default value stays null rather than becoming the text "null"; the possible values
    // are turned into strings.
    options.values.map(option => new DataFormatConfigOption(option.name, option.dataType.name, Option(option.defaultValue).map(String.valueOf).orNull,
      option.description, option.possibleValues.map(String.valueOf).asJava)).toSet.asJava
  }
}

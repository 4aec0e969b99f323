/*
 * Builds a description of the registered data formats for a zero-argument function. call reads
 * DataFormatManager.modules and turns each format into an object holding its name, its MIME types
 * and its reader and writer options. optionToObjectValue turns each option into a nested object.
 * The companion apply wraps a fresh instance as a Function0Value.
 */
package org.mule.weave.v2.module.playground.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.option.ModuleOption

class ListDataFormats extends WeaveFunction0 {
  override def call(ctx: EvaluationContext): Value[_] = {
    implicit val context: EvaluationContext = ctx
    val dataFormats = DataFormatManager.modules
    // Builds one object per format, in the order the manager yields them, and renders every MIME
    // type with toString.
    val formats = dataFormats.map(dataFormat => {
      ObjectValue(Seq(
        KeyValuePair(KeyValue("name"), StringValue(dataFormat.name)),
        KeyValuePair(KeyValue("defaultMimeType"), StringValue(dataFormat.defaultMimeType.toString)),
        KeyValuePair(KeyValue("mimeTypes"), ArrayValue(dataFormat.acceptedMimeTypes.map(mimeType => StringValue(mimeType.toString)))),
        KeyValuePair(KeyValue("readerOptions"), ObjectValue(ObjectSeq(dataFormat.readerOptions.mapValues(option => optionToObjectValue(option))))),
        KeyValuePair(KeyValue("writerOptions"), ObjectValue(ObjectSeq(dataFormat.writerOptions.mapValues(option => optionToObjectValue(option)))))
      ))
    })
    ArrayValue(formats)
  }

  def optionToObjectValue(option: ModuleOption): Value[_] = {
    ObjectValue(Seq(
      KeyValuePair(KeyValue("name"), StringValue(option.name)),
      KeyValuePair(KeyValue("defaultValue"), mayBeStringValue(option.defaultValue)),
      KeyValuePair(KeyValue("description"), mayBeStringValue(option.description)),
      KeyValuePair(KeyValue("possibleValues"), ArrayValue(option.possibleValues.map(value => StringValue(value.toString)).toSeq)),
      KeyValuePair(KeyValue("dataType"), StringValue(option.dataType.name))
    ))
  }

  /**
   * A null default or description becomes NullValue, so the option object always has the field;
   * any other value is rendered with toString.
   */
  private def mayBeStringValue(value: Any) = {
    if (value != null) {
      StringValue(value.toString)
    } else {
      NullValue
    }
  }

}

object ListDataFormats {
  def apply(): Function0Value = {
    Function0Value(new ListDataFormats)
  }

}

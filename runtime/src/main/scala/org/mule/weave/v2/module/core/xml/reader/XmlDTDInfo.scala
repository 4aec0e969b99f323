/*
 * Converts a DOCTYPE description between three forms: a schema property under the doctype name, an
 * object read back from such a schema, and the raw `<!DOCTYPE …>` text.
 */
package org.mule.weave.v2.module.core.xml.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.structure.schema.{Schema, SchemaProperty}
import org.mule.weave.v2.model.values.{KeyValue, ObjectValue, StringValue}

/**
 * A document's `<!DOCTYPE …>`: the reader keeps it in the document's schema (`doctype`), and the
 * writer writes it back from there.
 */
case class XmlDTDInfo(rootName: String, systemId: Option[String], publicId: Option[String], internalSubset: Option[String]) {

  def toSchemaValue: Schema = {
    // Absent optional parts are left out of the object; rootName is always present.
    val fields = Seq("rootName" -> Some(rootName), "systemId" -> systemId, "publicId" -> publicId, "internalSubset" -> internalSubset)
      .collect({ case (name, Some(value)) => KeyValuePair(KeyValue(name), StringValue(value)) })
    Schema(Seq(SchemaProperty(StringValue(Schema.DTD_DOC_TYPE), ObjectValue(fields, UnknownLocationCapable))))
  }

  def toDTDRawValue(): String = {
    val external = (publicId, systemId) match {
      // A public id is only written together with a system id; a public id alone gives no external
      // part.
      case (Some(p), Some(s)) => s""" PUBLIC "$p" "$s""""
      case (None, Some(s)) => s""" SYSTEM "$s""""
      case _ => ""
    }
    // Example: root note, system id note.dtd and subset x give <!DOCTYPE note SYSTEM "note.dtd"
    // [x]>.
    s"<!DOCTYPE $rootName$external${internalSubset.map(i => s" [$i]").getOrElse("")}>"
  }
}

object XmlDTDInfo {
  def apply(docType: ObjectSeq)(implicit ctx: EvaluationContext): XmlDTDInfo = {
    // The first field of that name wins; a null value becomes None, and other values become their
    // text.
    def field(name: String): Option[String] = docType.toIterator().find(_._1.evaluate.name == name).flatMap(kvp => Option(kvp._2.evaluate)).map(String.valueOf)
    XmlDTDInfo(field("rootName").getOrElse(""), field("systemId"), field("publicId"), field("internalSubset"))
  }
}

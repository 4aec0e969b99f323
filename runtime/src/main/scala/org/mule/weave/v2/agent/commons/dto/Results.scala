/*
 * Declares serializable data carriers for agent replies about type inference, data format
 * listings, available modules, module loading and preview runs. Types extending Result are
 * top-level replies, and the others nest inside them. A preview ends as SuccessPreviewResult or
 * FailedPreviewResult, and both expose their log messages through PreviewResult.
 */
package org.mule.weave.v2.agent.commons.dto

import org.mule.weave.v2.agent.api.message.Result

/**
 * The fixed serial version UID means deserialization won't reject an edited class for a UID
 * mismatch, so field changes must stay compatible with peers using the old layout.
 */
@SerialVersionUID(1000L)
case class WeaveLogMessage(
                            message: String,
                            timestamp: String
                          )

/**
 * Array fields compare by reference in the generated equals, so results with equal contents differ
 * unless they share arrays.
 */
@SerialVersionUID(1000L)
case class InferWeaveTypesResult(
                                  inputTypes: Array[WeaveTypeEntry],
                                  outputType: Option[String]
                                ) extends Result

@SerialVersionUID(1000L)
case class WeaveDataFormatDescriptor(
                                      mimeType: String,
                                      id: String,
                                      writerProperties: Array[WeaveDataFormatProperty],
                                      readerProperties: Array[WeaveDataFormatProperty]
                                    )

@SerialVersionUID(1000L)
case class WeaveDataFormatProperty(
                                    name: String,
                                    description: String,
                                    wtype: String,
                                    values: Array[String]
                                  )

@SerialVersionUID(1000L)
case class DataFormatsDefinitions(formats: Array[WeaveDataFormatDescriptor]) extends Result

@SerialVersionUID(1000L)
case class AvailableModules(modules: Array[String]) extends Result

/**
 * The code sets no rule on which option, if either, is filled.
 */
@SerialVersionUID(1000L)
case class LoadModule(
                       content: Option[String],
                       url: Option[String]
                     ) extends Result

/**
 * Callers can read logs without matching on success or failure.
 */
trait PreviewResult extends Result {
  def messages: Seq[WeaveLogMessage]
}

/**
 * Output is raw bytes, with mimeType, extension and encoding telling a receiver how to decode or
 * save them.
 */
@SerialVersionUID(1000L)
case class SuccessPreviewResult(
                                 result: Array[Byte],
                                 mimeType: String,
                                 extension: String,
                                 encoding: String,
                                 override val messages: Seq[WeaveLogMessage])
  extends PreviewResult

@SerialVersionUID(1000L)
case class FailedPreviewResult(
                                message: String,
                                override val messages: Seq[WeaveLogMessage])
  extends PreviewResult

@SerialVersionUID(1000L)
case class WeaveTypeEntry(
                           name: String,
                           wtypeString: String
                         )

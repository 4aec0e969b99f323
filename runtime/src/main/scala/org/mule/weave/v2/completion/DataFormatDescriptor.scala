package org.mule.weave.v2.completion

/**
  * A data format the runtime knows, with the options of its reader and writer.
  */
case class DataFormatDescriptor(mimeType: String, id: Option[String], readerProperties: Array[DataFormatProperty], writerProperties: Array[DataFormatProperty])

case class DataFormatProperty(name: String, description: String, wtype: String, values: Array[String])

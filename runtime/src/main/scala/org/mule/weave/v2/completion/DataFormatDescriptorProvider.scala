package org.mule.weave.v2.completion

/**
  * The data formats a project can read and write.
  */
trait DataFormatDescriptorProvider {
  def dataFormats(): Array[DataFormatDescriptor]
}

package org.mule.weave.v2.utils

/**
  * The extensions of the language's files: the source and its binary (compiled) form.
  */
object WeaveFile {
  val fileExtension: String = ".dwl"
  val binaryFileExtension: String = ".bdwl"
}

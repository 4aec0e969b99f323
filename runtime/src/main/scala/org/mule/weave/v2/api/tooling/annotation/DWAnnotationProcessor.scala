package org.mule.weave.v2.api.tooling.annotation

/**
  * Processes the uses of an annotation in the scripts that tools parse.
  */
trait DWAnnotationProcessor

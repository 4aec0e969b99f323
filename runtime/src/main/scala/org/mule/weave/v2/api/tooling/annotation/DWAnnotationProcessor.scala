package org.mule.weave.v2.api.tooling.annotation

import org.mule.weave.v2.parser.phase.AnnotationProcessor

/**
  * Processes the uses of an annotation in the scripts that tools parse (run in their scope phase).
  */
trait DWAnnotationProcessor extends AnnotationProcessor

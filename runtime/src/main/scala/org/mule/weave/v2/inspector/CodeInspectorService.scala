package org.mule.weave.v2.inspector

/**
  * Inspects the code the phases parse; looked up through the parsing services.
  */
trait CodeInspectorService

/**
  * Inspects nothing.
  */
object NoOpCodeInspectorService extends CodeInspectorService

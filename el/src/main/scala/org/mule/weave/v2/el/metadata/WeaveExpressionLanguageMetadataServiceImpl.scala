package org.mule.weave.v2.el.metadata

object WeaveExpressionLanguageMetadataServiceImpl {
  /**
    * The binding that holds the event's variables by name.
    */
  val VARIABLES_VARIABLE_NAME = "variables"
}

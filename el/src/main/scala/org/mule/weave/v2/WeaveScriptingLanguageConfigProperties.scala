package org.mule.weave.v2

/**
  * The settings of the expression-language service, read once from the system properties.
  */
object WeaveScriptingLanguageConfigProperties {

  /**
    * How many compiled expressions the service keeps.
    */
  val PARSER_CACHE_SIZE: Int = Integer.getInteger("com.garletia.dw.parser_cache_size", 100)

  /**
    * Whether the time of each parsing phase is printed.
    */
  val PARSER_PROFILER: Boolean = java.lang.Boolean.getBoolean("com.garletia.dw.parser_profiler")
}

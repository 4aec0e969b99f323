package org.mule.weave.v2.api.tooling.ts

/**
  * A type of the language as the tools hand it on.
  */
trait DWType

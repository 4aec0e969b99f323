package org.mule.weave.v2.model

package object values {
  /**
   * Strings are held as any CharSequence (a reader may hand out a window of its buffer).
   */
  type StringValue = CharSequenceValue
}

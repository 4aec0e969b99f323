/*
 * Null-tolerant text checks: null counts as empty, and blank also covers all-whitespace text.
 */
package org.mule.weave.v2.core.util

object CharSequenceUtils {

  def isEmpty(s: CharSequence): Boolean = s == null || s.length() == 0

  def isBlank(s: CharSequence): Boolean = {
    isEmpty(s) || (0 until s.length()).forall(i => Character.isWhitespace(s.charAt(i)))
  }
}

package org.mule.weave.v2

/**
 * The older callers name the seekable stream in this package; it is the same trait as `core.io`'s.
 */
package object io {
  type SeekableStream = org.mule.weave.v2.core.io.SeekableStream
}

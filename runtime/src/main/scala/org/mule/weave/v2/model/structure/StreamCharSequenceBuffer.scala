package org.mule.weave.v2.model.structure

/**
  * Represents a buffer of Stream Source and a unique limit tokens give by now
  */
case class StreamCharSequenceBuffer[T <: StreamSourceBufferedCharSequencePosition](
                                                                                    position: T,
                                                                                    chars: CharSequence,
                                                                                    charsIndexRange: CharsIndexRange
                                                                                  ) extends CharSequenceBuffer

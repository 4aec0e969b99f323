package org.mule.weave.v2.model.structure

/**
  * Represent a BufferCharSequence with an offset from the orignal source where is taken.
  *
  * @param index  the index within the list of BufferCharSequence this one represents.
  * @param offset the relative offset within the whole source for the buffer
  * @param chars  the buffer
  */
case class MultiBufferedCharSequenceBuffer(index: Int, offset: Int, chars: CharSequence) {

  def charAt(index: Int): Char = {
    //we do not save the buffer from 0 when it slides !!
    val idx = index - offset
    // The index is absolute in the whole source: with offset 100, index 105 reads position 5 of
    // chars.
    chars.charAt(idx)
  }
}

/*
 * Holds a raw-sequence index that the unescaping reader returns from position and restores through
 * seek.
 */
package org.mule.weave.v2.module.core.xml.utils

import org.mule.weave.v2.model.structure.StreamSourceBufferedCharSequencePosition

case class UnescapedXmlBufferedCharSequenceReaderPosition(index: Int) extends StreamSourceBufferedCharSequencePosition

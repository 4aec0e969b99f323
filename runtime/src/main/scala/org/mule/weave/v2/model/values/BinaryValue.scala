/*
 * Binary values expose their content as a SeekableStream. The companion builds either an in-memory
 * value from a byte array or one wrapping an existing stream, and its helpers read a stream fully
 * into bytes or count the bytes left. Equality reads both sides completely into arrays and
 * compares them byte by byte. Ordering comparison always throws.
 */
package org.mule.weave.v2.model.values

import java.io.InputStream

import org.mule.weave.v2.core.io.{MemoryService, SeekableStream}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.core.io.DefaultMemoryService
import org.mule.weave.v2.model.capabilities.{DelegateLocationCapable, UnknownLocationCapable}
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.{BinaryType, Type}
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.model.values.math.Number

trait BinaryValue extends Value[SeekableStream] with PrimitiveValue {

  override def valueType(implicit ctx: EvaluationContext): Type = BinaryType

  /**
   * Binary data has no ordering, so every compare throws with this value's location.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = throw new UnableToCompareException(location(), BinaryType)

  override def materialize(implicit ctx: EvaluationContext): Value[SeekableStream] = this

  override def equals(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    // The type check comes first so a non-binary value is never cast. Both sides are then read in
    // full, so equality holds both contents in memory and leaves both streams at their end.
    BinaryType.accepts(value) && BinaryValue.getBytesFromSeekableStream(value.evaluate.asInstanceOf[SeekableStream]).toSeq.equals(BinaryValue.getBytesFromSeekableStream(this.evaluate).toSeq)
  }
}

object BinaryValue {

  /**
   * theSchema defaults to BinaryType. Passing another Type makes valueType report that type
   * instead.
   */
  def apply(value: Array[Byte], location: LocationCapable = UnknownLocationCapable, theSchema: Type = BinaryType): BinaryValue = new MaterializedBinaryValue(value, location, theSchema)

  def apply(value: SeekableStream, location: LocationCapable): BinaryValue = apply(value, location, None)

  def apply(value: SeekableStream, location: LocationCapable, schema: Option[Schema]): BinaryValue = new SeekableStreamBinaryValue(value, location, schema)

  /**
   * All the bytes of the stream, read from its start; the stream is left at its end.
   */
  def getBytesFromSeekableStream(stream: SeekableStream, memoryService: MemoryService): Array[Byte] = {
    // Resetting first makes bytes consumed by an earlier read part of the result.
    stream.resetStream()
    val out = new java.io.ByteArrayOutputStream()
    val buffer = memoryService.newByteArray("binary", memoryService.defaultBufferSize())
    var n = stream.read(buffer)
    while (n != -1) {
      out.write(buffer, 0, n)
      n = stream.read(buffer)
    }
    out.toByteArray
  }

  def getBytesFromSeekableStream(stream: SeekableStream): Array[Byte] = getBytesFromSeekableStream(stream, DefaultMemoryService)

  /**
   * The number of bytes left in the input, which is read to its end.
   */
  def getSizeFromInputStream(input: InputStream, memoryService: MemoryService): Long = {
    // Unlike the byte reader, there is no reset here. Counting starts at the input's current
    // position, so a 10-byte input already read 4 bytes in gives 6.
    val buffer = memoryService.newByteArray("binary-size", memoryService.defaultBufferSize())
    var size = 0L
    var n = input.read(buffer)
    while (n != -1) {
      size += n
      n = input.read(buffer)
    }
    size
  }

}

/**
 * Binary content as read: each evaluate gives the stream back at its start.
 */
class SeekableStreamBinaryValue(stream: SeekableStream, override val delegate: LocationCapable, maybeSchema: Option[Schema]) extends BinaryValue with DelegateLocationCapable {
  /**
   * The reset on every evaluate lets each caller see the whole content, not whatever an earlier
   * reader left unread.
   */
  override def evaluate(implicit ctx: EvaluationContext): SeekableStream = {
    stream.resetStream()
    stream
  }

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = maybeSchema
}
